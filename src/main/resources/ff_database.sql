-- System database of the key/value store: database credentials, proxy databases and their hosts.
-- Load it with: mariadb -u root -p < src/main/resources/ff_database.sql
create database if not exists ff_database;

create table if not exists ff_database.ff_credential (db_name varchar(255) not null, db_user_name varchar(255) not null, db_password varchar(255) not null);

create table if not exists ff_database.ff_proxy (db_domain varchar(255) not null, db_context varchar(255) not null, db_name varchar(255) not null, db_user_name varchar(255) not null, db_password varchar(255) not null, db_env varchar(255), db_access varchar(255), db_host varchar(255) not null, db_port varchar(255) not null);

create table if not exists ff_database.ff_host (db_host varchar(255) not null, db_port varchar(255) not null, db_count int not null default 0, db_user_name varchar(255) not null, db_password varchar(255) not null);
