// Stand-in for an iOS device, which can't be had here, as an Appium driver for automationName
// "XCUITest": not a device. Appium's BaseDriver creates and deletes the sessions and keeps their
// capabilities and timeouts; no app or browser runs.
'use strict';

const {BaseDriver} = require('appium/driver');

class DeviceStandInDriver extends BaseDriver {}

module.exports = {DeviceStandInDriver};
