/*
 * Keeps every registered key/value cursor in one shared map and closes those left idle too long.
 * Cursors join with addCursor and leave with removeCursor. In the single Harvester instance, a
 * daemon timer calls harvest every minute with IDLE_LIMIT, and callers may also call harvest
 * directly with a shorter limit. harvest drops entries for cursors already closed, and it closes,
 * logs and drops those whose last use is older than the limit.
 */
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.LOGGER;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the open key/value cursors and closes those left unused past an idle limit.
 */
public interface IKeyValueCursorHarvester {
    /**
     * Idle limit of the background check, in milliseconds.
     */
    long IDLE_LIMIT = 10 * 60 * 1000;

    static IKeyValueCursorHarvester instance() {
        return Harvester.INSTANCE;
    }

    void addCursor(IKeyValueCursor cursor, String description);

    void removeCursor(IKeyValueCursor cursor, String description);

    /**
     * Closes every open cursor whose last use is more than idleLimit milliseconds ago.
     */
    void harvest(long idleLimit);

    /**
     * The one harvester; a daemon timer runs harvest(IDLE_LIMIT) every minute.
     */
    final class Harvester implements IKeyValueCursorHarvester {
        private static final String CLASS_NAME = Harvester.class.getName();
        private static final Harvester INSTANCE = new Harvester();

        /**
         * A concurrent map because the timer thread and the threads that add or remove cursors use
         * it at the same time; the value is only the description shown in the warning.
         */
        private Map<IKeyValueCursor, String> m_cursorMap = new ConcurrentHashMap<IKeyValueCursor, String>();
        /**
         * A daemon timer thread does not keep the JVM running once other threads end.
         */
        private Timer m_timer = new Timer(CLASS_NAME, true);

        private Harvester() {
            // First run after one minute, then every minute; with IDLE_LIMIT of 600000 ms, a
            // cursor is closed between 10 and 11 minutes after its last use.
            m_timer.schedule(new TimerTask() {
                public void run() {
                    harvest(IDLE_LIMIT);
                }
            }, 60 * 1000, 60 * 1000);
        }

        public void addCursor(IKeyValueCursor cursor, String description) {
            m_cursorMap.put(cursor, description);
        }

        public void removeCursor(IKeyValueCursor cursor, String description) {
            m_cursorMap.remove(cursor);
        }

        public void harvest(long idleLimit) {
            long now = System.currentTimeMillis();
            // Iterates over a copy of the keys, so removals in the loop and adds from other
            // threads do not change the set being walked.
            for (IKeyValueCursor cursor : new ArrayList<IKeyValueCursor>(m_cursorMap.keySet())) {
                try {
                    if (cursor.isClosed())
                        m_cursorMap.remove(cursor);
                    else if (now - cursor.lastUsed() > idleLimit) {
                        // The description is read before the entry is removed below.
                        LOGGER.forceWarn(CLASS_NAME, "closing idle cursor[" + m_cursorMap.get(cursor) + "]");
                        cursor.close();
                        m_cursorMap.remove(cursor);
                    }
                }
                catch (Exception e) {
                    // A failure on one cursor is logged and the loop goes on; that cursor stays in
                    // the map and is tried again on the next run.
                    LOGGER.logStackTrace(e);
                }
            }
        }
    }
}
