/* Stand-in for the host platform's mutexes: data mutexes held in this JVM. */
package kd.bos.mutex;

public class MutexFactory {
    private static final DataMutex DATA_MUTEX = new DataMutex();

    public static DataMutex createDataMutex() {
        return DATA_MUTEX;
    }
}
