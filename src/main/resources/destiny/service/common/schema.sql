-- destiny storage web layer: users, sessions, short urls, duplicated-file links, file history, document permissions
CREATE TABLE IF NOT EXISTS destiny_user (
    user_id VARCHAR(64) PRIMARY KEY,
    user_name VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS destiny_session (
    session_key VARCHAR(128) PRIMARY KEY,
    user_id VARCHAR(64) NOT NULL REFERENCES destiny_user (user_id),
    expires_at TIMESTAMP
);
CREATE TABLE IF NOT EXISTS destiny_short_url (
    url_key VARCHAR(128) PRIMARY KEY,
    parameters VARCHAR(4000) NOT NULL,
    client_ip VARCHAR(64),
    expires_at TIMESTAMP,
    one_time BOOLEAN DEFAULT FALSE NOT NULL
);
CREATE TABLE IF NOT EXISTS destiny_storage_file (
    storage_file_id VARCHAR(32) PRIMARY KEY,
    hash_value VARCHAR(32) NOT NULL,
    created_at TIMESTAMP,
    file_status VARCHAR(8),
    flag_check_duplication BOOLEAN DEFAULT FALSE NOT NULL,
    link_type VARCHAR(8),
    linked_storage_file_id VARCHAR(32)
);
CREATE INDEX IF NOT EXISTS destiny_storage_file_hash ON destiny_storage_file (hash_value);
CREATE TABLE IF NOT EXISTS destiny_file_history (
    file_oid VARCHAR(64) NOT NULL,
    file_kind VARCHAR(16) NOT NULL,
    action VARCHAR(16) NOT NULL,
    user_id VARCHAR(64),
    local_share BOOLEAN,
    created_at TIMESTAMP NOT NULL
);
CREATE TABLE IF NOT EXISTS destiny_doc_permission (
    file_oid VARCHAR(64) NOT NULL,
    user_id VARCHAR(64) NOT NULL REFERENCES destiny_user (user_id),
    op_code VARCHAR(32) NOT NULL,
    PRIMARY KEY (file_oid, user_id, op_code)
);
