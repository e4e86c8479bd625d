/*
 * Per-player mining records within a time window. A record counts blind ore finds and filler
 * blocks; once its window has passed, the next write starts a new window with the counts at 0,
 * while strikes and the last find stay. Records outlive a quit, so check also works on offline
 * players. Readers and writers lock the record itself.
 */
package net.beltaza.antixray;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class MineLog {

    /** Was ein Spieler im laufenden Fenster abgebaut hat. */
    static final class Record {
        int blindFinds;
        int filler;
        int strikes;
        String lastWorld = "";
        int lastX;
        int lastY;
        int lastZ;
        /** Beginn des Fensters; 0, bis zum ersten Mal geschrieben wird. */
        long fensterStart;
    }

    private final Map<UUID, Record> records = new ConcurrentHashMap<>();
    private volatile long windowMillis;

    MineLog(long windowMillis) {
        this.windowMillis = windowMillis;
    }

    void windowMillis(long windowMillis) {
        this.windowMillis = windowMillis;
    }

    void clear() {
        records.clear();
    }

    int tracked() {
        return records.size();
    }

    /** Der Eintrag des Spielers oder null; legt keinen an. */
    Record peek(UUID spieler) {
        return records.get(spieler);
    }

    /** Der Eintrag zum Schreiben: angelegt, falls noetig, und nach Ablauf des Fensters neu begonnen. */
    Record eintrag(UUID spieler) {
        Record record = records.computeIfAbsent(spieler, k -> new Record());
        long jetzt = System.currentTimeMillis();
        synchronized (record) {
            if (jetzt - record.fensterStart >= windowMillis) neuesFenster(record, jetzt);
        }
        return record;
    }

    /** Zaehler auf 0, Strikes und letzter Fund bleiben; nur unter der Sperre des Eintrags. */
    static void neuesFenster(Record record, long jetzt) {
        record.blindFinds = 0;
        record.filler = 0;
        record.fensterStart = jetzt;
    }
}
