ALTER TABLE `Beacons` ADD COLUMN `batteryVoltage` FLOAT;
ALTER TABLE `Beacons` ADD COLUMN `lastBatteryUpdate` BIGINT;
