-- Data of the server stand-ins (localhost/Servers.java): the app's Backendless tables, the geo-IP ranges and the key server's viewers.
CREATE TABLE Configs(inReviewApp VARCHAR, type INT, align INT);
INSERT INTO Configs VALUES ('v1', -1, 0), ('v1', 1, 9), ('v0', 1, 2);
CREATE TABLE PakIndia(name VARCHAR, link VARCHAR, type INT, align INT);
INSERT INTO PakIndia VALUES
  ('Music Live', 'http://localhost/live/music.m3u8', 1, 3),
  ('Hidden', 'http://localhost/live/hidden.m3u8', -1, 0),
  ('Token TV', 'http://localhost/live/token.m3u8?key=token-tokenn-http://localhost/key,viewer,secret', 1, 4),
  ('News 24', 'http://localhost/live/news.m3u8', 1, 1),
  ('Sports HD', 'http://localhost/live/sports.m3u8', 1, 2);
CREATE TABLE GeoRanges(start_ip VARCHAR, end_ip VARCHAR, country_code VARCHAR);
INSERT INTO GeoRanges VALUES ('192.0.2.0', '192.0.2.255', 'US'), ('198.51.100.0', '198.51.100.255', 'IN'), ('203.0.113.0', '203.0.113.255', 'PK');
CREATE TABLE Viewers(login VARCHAR, password VARCHAR);
INSERT INTO Viewers VALUES ('viewer', 'secret');
