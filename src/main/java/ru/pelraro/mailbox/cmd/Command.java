package ru.pelraro.mailbox.cmd;

/**
 * A unit of work with params P and result R. Commands of one class with equal params are equal, so
 * the arbitor runs an equal command only once while it is in flight.
 */
public abstract class Command<P, R> implements Cancelable {

    private final P mParams;
    private volatile R mResult;
    private volatile boolean mCancelled;

    public Command(P params) {
        mParams = params;
    }

    protected abstract R onExecute();

    /**
     * Runs the command on the calling thread; a command cancelled before it starts does not run
     * and gives null.
     */
    public R execute() {
        if (!isCancelled()) {
            mResult = onExecute();
        }
        onDone();
        return mResult;
    }

    protected void onDone() {
    }

    public P getParams() {
        return mParams;
    }

    public R getResult() {
        return mResult;
    }

    protected void setResult(R result) {
        mResult = result;
    }

    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public ExecutionPool getExecutionPool() {
        return getClass().getAnnotation(ExecutionPool.class);
    }

    protected int superHashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Object params = ((Command<?, ?>) o).mParams;
        return mParams == null ? params == null : mParams.equals(params);
    }

    @Override
    public int hashCode() {
        return 31 * getClass().hashCode() + (mParams == null ? 0 : mParams.hashCode());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mParams + ")";
    }
}
