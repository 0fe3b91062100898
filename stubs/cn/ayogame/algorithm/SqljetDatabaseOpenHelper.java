// Stand-in for cn.ayogame.algorithm.SqljetDatabaseOpenHelper (from the lesson games' shared library,
// not served): the progress observable the game screens watch. Only the members the app calls.
package cn.ayogame.algorithm;

import java.util.Observable;

public class SqljetDatabaseOpenHelper extends Observable {

    private static final SqljetDatabaseOpenHelper instance = new SqljetDatabaseOpenHelper();

    public static SqljetDatabaseOpenHelper getInstance() {
        return instance;
    }

    /** Tells every observer which progress table changed ("update_class" or "update_ch"). */
    public void notifyObservers(String table) {
        setChanged();
        super.notifyObservers(table);
    }
}
