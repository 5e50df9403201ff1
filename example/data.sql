-- Example data for the schema of de/lanritro/jaas/jdbc/schema.sql; README.md gives the passwords.
-- Passwords are BCrypt hashes made by X4PortalLoginModule.makePasswordHash.

INSERT INTO USERS (ID, FIRST_NAME, LAST_NAME, LOGIN_NAME, PASSWORD, ACTIVE, EMAIL) VALUES
    (1, 'Alice', 'Admin', 'alice', '$2a$10$unHWhXz.XLH3u7IkFpVJ5OjCohhhgjh9NxP9iZlCIlJO4YSfqMk82', TRUE, 'alice@example.org'),
    (2, 'Bob', 'Basic', 'bob', '$2a$10$PGYTkTW/2X6kuL4tCyIdv.QktedVRrAOwbMt8gaIleNDbXhDurr42', TRUE, NULL),
    (3, 'Carol', 'Gone', 'carol', '$2a$10$/9VH1aqJTkW9t6DqPaz8ne6PV/PEeE55N5ZaspA072azTP5BkS0kC', FALSE, NULL);

INSERT INTO EXTENDED_USER_STATES (USER_ID, FAILED_LOGIN_ATTEMPTS) VALUES (1, 0), (2, 0), (3, 0);

-- three wrong passwords lock a user for 60 seconds
INSERT INTO PASSWORD_POLICIES (VALID_FROM, FAIL_ATTEMPTS_TO_LOCK, LOCKING_PERIOD) VALUES
    (TIMESTAMP '2020-01-01 00:00:00', 3, 60);

INSERT INTO MODULES (ID, NAME) VALUES (1, 'portal');

INSERT INTO GROUPS (ID, NAME, DISPLAY_NAME, PRIVATE, DATA) VALUES
    (1, 'admins', 'Administrators', FALSE, NULL),
    (2, 'editors', 'Editors', FALSE, NULL);
INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES (1, 1), (1, 2);

INSERT INTO ROLES (ID, NAME, DISPLAY_NAME, DATA, MODULE) VALUES (1, 'editor', 'Editor', NULL, 1);
INSERT INTO GROUP_ROLE (GROUP_ID, ROLE_ID) VALUES (2, 1);

INSERT INTO PERMS (ID, NAME, OBJECT_TYPE, ACTION, PARAMETER, MODULE) VALUES
    (1, 'document.read', 'document', 'read', NULL, 1),
    (2, 'document.write', 'document', 'write', NULL, 1);
INSERT INTO ROLE_PERM (ROLE_ID, PERMISSION_ID) VALUES (1, 1), (1, 2);
