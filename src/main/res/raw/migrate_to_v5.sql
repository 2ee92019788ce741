ALTER TABLE `Beacons` ADD COLUMN `subscriptionUnitSerialNumber` VARCHAR;
ALTER TABLE `Beacons` ADD COLUMN `subscriptionId` INTEGER;
ALTER TABLE `Beacons` ADD COLUMN `paired` SMALLINT DEFAULT 0 NOT NULL;
