// Stand-in for an Android or Windows device, which can't be had here, as an Appium driver for
// automationName "Appium": not a device. Appium's BaseDriver creates and deletes the sessions and
// keeps their capabilities and timeouts; no app or browser runs.
'use strict';

const {BaseDriver} = require('appium/driver');

class DeviceStandInDriver extends BaseDriver {}

module.exports = {DeviceStandInDriver};
