package tv.dramerel.player;
