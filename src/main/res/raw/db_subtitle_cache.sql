// Subtitle cache (SubtitleCacheDatabase). Unguarded statements run on create and on every
// upgrade, so each must be safe to repeat.
CREATE TABLE IF NOT EXISTS t_subtitles (
    ID INTEGER PRIMARY KEY AUTOINCREMENT,
    NodeKey TEXT NOT NULL,
    FileName TEXT,
    Language TEXT,
    SelectionFlags INTEGER NOT NULL DEFAULT 0,
    SubtitleType INTEGER NOT NULL DEFAULT 0,
    Time INTEGER NOT NULL DEFAULT 0,
    Duration INTEGER NOT NULL DEFAULT 0,
    TrackNumber INTEGER NOT NULL DEFAULT 0,
    Name TEXT
);
CREATE INDEX IF NOT EXISTS ix_subtitles_node ON t_subtitles (NodeKey);
