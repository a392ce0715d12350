CREATE TABLE IF NOT EXISTS sys_user (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    account_name VARCHAR(64),
    password VARCHAR(128),
    phone VARCHAR(20),
    open_id VARCHAR(128),
    nickname VARCHAR(64),
    gender VARCHAR(8),
    location VARCHAR(128),
    nation VARCHAR(64),
    logo_path VARCHAR(512),
    type VARCHAR(8),
    enable TINYINT(1),
    is_vip TINYINT(1),
    vip_residue_date BIGINT,
    vip_end_date VARCHAR(20),
    create_time DATETIME,
    update_time DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS video (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    video_img VARCHAR(512),
    video_path VARCHAR(512),
    create_time DATETIME,
    update_time DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS video_user (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    content TEXT,
    video_img VARCHAR(512),
    video_path VARCHAR(512),
    create_time DATETIME,
    update_time DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS vip_goods (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    name VARCHAR(128),
    pay_mode VARCHAR(8),
    privilege VARCHAR(512),
    vip_date VARCHAR(16),
    vip_money VARCHAR(16),
    create_time DATETIME,
    update_time DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS vip_order (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    out_trade_no VARCHAR(64),
    status VARCHAR(8),
    vip_goods_id VARCHAR(32),
    user_id VARCHAR(32),
    openid VARCHAR(128),
    create_time DATETIME,
    update_time DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS vip_user (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    user_id VARCHAR(32),
    vip_goods_id VARCHAR(32),
    vip_start_date VARCHAR(20),
    vip_end_date VARCHAR(20),
    create_time DATETIME,
    update_time DATETIME
) DEFAULT CHARSET = utf8mb4;
