-- API log table for alrarix.util.logging.DBAppender (log4j options Table=destiny_log, Columns=the LogContext keys
-- of the API log). One row per logged API call, the fields of DestinyLog; DBAppender binds each column to the
-- MDC (LogContext) value of the same name.
CREATE TABLE IF NOT EXISTS destiny_log (
    APIRST VARCHAR(16),
    APIET INTEGER,
    APIStartTime TIMESTAMP,
    UserID VARCHAR(64),
    Account VARCHAR(64),
    ClientIP VARCHAR(64),
    APIAliasName VARCHAR(256),
    APIClassName VARCHAR(256),
    APIName VARCHAR(256)
);
