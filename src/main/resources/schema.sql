CREATE TABLE IF NOT EXISTS scheduled_tasks (
  task_name VARCHAR(100) NOT NULL,
  task_instance VARCHAR(100) NOT NULL,
  task_data BLOB,
  execution_time TIMESTAMP(6) NOT NULL,
  picked BOOLEAN NOT NULL,
  picked_by VARCHAR(50),
  last_success TIMESTAMP(6) NULL,
  last_failure TIMESTAMP(6) NULL,
  consecutive_failures INT,
  last_heartbeat TIMESTAMP(6) NULL,
  version BIGINT NOT NULL,
  priority SMALLINT,
  PRIMARY KEY (task_name, task_instance),
  INDEX execution_time_idx (execution_time),
  INDEX last_heartbeat_idx (last_heartbeat),
  INDEX priority_execution_time_idx (priority DESC, execution_time ASC)
);

-- db-scheduler needs its table before JPA starts, so this runs first; the demo organisation's row
-- needs its table, which JPA then completes
CREATE TABLE IF NOT EXISTS organizations (
  id VARCHAR(255) NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  min_coverage_threshold INT NOT NULL,
  max_missed_endpoints_threshold INT NOT NULL
);

-- The demo organisation, the only one that legacy build reports are taken for
INSERT IGNORE INTO organizations (id, name, min_coverage_threshold, max_missed_endpoints_threshold) VALUES ('6644e71a4e593fdde479d0ef', 'demo', 0, 0);
