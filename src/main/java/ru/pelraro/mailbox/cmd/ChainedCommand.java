package ru.pelraro.mailbox.cmd;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Runs chained commands in order; after each, its step gets the command's result and may chain
 * the next command. The steps decide this command's result through setResult.
 */
public abstract class ChainedCommand extends CommandGroup {

    private final Map<Command<?, ?>, Step<?, ?>> mSteps = new IdentityHashMap<>();
    private final StepContext mStepContext = new StepContext();

    protected <C extends Command<?, ? extends R>, R> void chain(C command, Step<C, R> step) {
        synchronized (mSteps) {
            mSteps.put(command, step);
        }
        addCommand(command);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T result = super.onExecuteCommand(command);
        Step<Command<?, T>, T> step;
        synchronized (mSteps) {
            step = (Step<Command<?, T>, T>) mSteps.remove(command);
        }
        if (step != null && !isCancelled()) {
            step.execute(mStepContext, command, result);
        }
        return result;
    }

    public interface Step<C, R> {
        void execute(StepContext stepContext, C dependency, R result);
    }

    /**
     * What a step is run in; steps reach the chain through the command itself.
     */
    public static final class StepContext {
    }
}
