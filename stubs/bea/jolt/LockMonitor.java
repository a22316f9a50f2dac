// Stand-in for the remote-service client library: an exclusive lock.
package bea.jolt;

import java.util.concurrent.locks.ReentrantLock;

public class LockMonitor
{
    private final ReentrantLock lock = new ReentrantLock();

    public void getExclLock()
    {
        lock.lock();
    }

    public void releaseLock()
    {
        lock.unlock();
    }
}
