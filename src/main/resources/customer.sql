-- The table that Dbservice.main reads and groups by NAME, then STATE.
CREATE DATABASE IF NOT EXISTS test;
USE test;
CREATE TABLE IF NOT EXISTS customer (
	ID INT PRIMARY KEY,
	NAME VARCHAR(50),
	STATE VARCHAR(2)
);
