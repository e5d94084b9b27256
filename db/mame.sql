-- The shipped game database (src/main/assets/mame.db), made with:
--   rm -f src/main/assets/mame.db && sqlite3 src/main/assets/mame.db < db/mame.sql
-- Schema as DatabaseHelper declares it, plus romof and isbios, which the code reads too.
PRAGMA user_version = 8;

CREATE TABLE games (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, cloneof TEXT, desc TEXT, year TEXT,
  manuf TEXT, maincpu TEXT, status TEXT, stat_emu TEXT, stat_col TEXT, stat_sound TEXT, stat_graph TEXT,
  genre TEXT, category TEXT, version TEXT, size DOUBLE, available BOOLEAN DEFAULT 0,
  romof TEXT DEFAULT '', isbios BOOLEAN DEFAULT 0);
CREATE TABLE version (version TEXT, lastmodified TIMESTAMP);
CREATE UNIQUE INDEX game_idx ON games (name);

CREATE VIEW v_genres AS SELECT genre, count(*) AS genrecount FROM games GROUP BY genre;
CREATE VIEW v_category AS SELECT category, count(*) AS categorycount FROM games GROUP BY category;
CREATE VIEW v_version AS SELECT version, count(*) AS versioncount FROM games GROUP BY version;
CREATE VIEW v_manufacturer AS SELECT manuf, count(*) AS manufcount FROM games GROUP BY manuf;
CREATE VIEW v_maincpu AS SELECT maincpu, count(*) AS maincpucount FROM games GROUP BY maincpu;
CREATE VIEW v_status AS SELECT status, count(*) AS statuscount FROM games GROUP BY status;
CREATE VIEW v_decades AS SELECT substr(year, 0,4) as decade, count(*) AS statuscount FROM games GROUP BY decade;
CREATE VIEW v_bios AS SELECT  g1.desc as bios, COUNT(g2.name) as bioscount, g1.name as name FROM games g1, games g2 WHERE g1.isbios AND g1.name=g2.romof GROUP BY g2.romof;

INSERT INTO version VALUES ('0.170', '2016-02-24 08:00:00');

INSERT INTO games (name, cloneof, romof, desc, year, manuf, maincpu, status, stat_emu, stat_col, stat_sound, stat_graph, genre, category, version, size, available, isbios) VALUES
 ('puckman', '', '', 'Puck Man (Japan set 1)', '1980', 'Namco', 'Z80', 'good', 'good', 'good', 'good', 'good', 'Maze', 'Collect', '.37b5', 16384, 1, 0),
 ('pacman', 'puckman', 'puckman', 'Pac-Man (Midway)', '1980', 'Namco (Midway license)', 'Z80', 'good', 'good', 'good', 'good', 'good', 'Maze', 'Collect', '.37b5', 16384, 0, 0),
 ('galaga', '', '', 'Galaga (Namco rev. B)', '1981', 'Namco', 'Z80', 'good', 'good', 'good', 'good', 'good', 'Shooter', 'Gallery', '.37b5', 24576, 1, 0),
 ('galagamw', 'galaga', 'galaga', 'Galaga (Midway set 1)', '1981', 'Namco (Midway license)', 'Z80', 'good', 'good', 'good', 'good', 'good', 'Shooter', 'Gallery', '.106', 24576, 0, 0),
 ('invaders', '', '', 'Space Invaders / Space Invaders M', '1978', 'Taito / Midway', '8080', 'good', 'good', 'good', 'imperfect', 'good', 'Shooter', 'Gallery', '.37b5', 8192, 0, 0),
 ('dkong', '', '', 'Donkey Kong (US set 1)', '1981', 'Nintendo of America', 'Z80', 'good', 'good', 'good', 'good', 'good', 'Platform', 'Climb', '.37b5', 40960, 1, 0),
 ('sf2', '', '', 'Street Fighter II: The World Warrior (World 910522)', '1991', 'Capcom', '68000', 'good', 'good', 'good', 'good', 'good', 'Fighter', 'Versus', '.106', 3145728, 0, 0),
 ('sfiii', '', '', 'Street Fighter III: New Generation (Europe 970204)', '1997', 'Capcom', 'SH-2', 'imperfect', 'good', 'good', 'imperfect', 'good', 'Fighter', 'Versus', '.106', 52428800, 0, 0),
 ('daytona', '', '', 'Daytona USA (Japan, Revision A)', '1993', 'Sega', 'I960', 'preliminary', 'preliminary', 'good', 'imperfect', 'imperfect', 'Driving', 'Race', '.106', 20971520, 1, 0),
 ('neogeo', '', '', 'Neo-Geo MV-6F', '1990', 'SNK', '68000', 'good', 'good', 'good', 'good', 'good', 'System', 'BIOS', '.106', 262144, 1, 1),
 ('mslug', '', 'neogeo', 'Metal Slug - Super Vehicle-001', '1996', 'Nazca', '68000', 'good', 'good', 'good', 'good', 'good', 'Platform', 'Run Gun', '.106', 25165824, 1, 0),
 ('kof98', '', 'neogeo', 'The King of Fighters ''98 - The Slugfest', '1998', 'SNK', '68000', 'good', 'good', 'good', 'good', 'good', 'Fighter', 'Versus', '.106', 57671680, 0, 0);
