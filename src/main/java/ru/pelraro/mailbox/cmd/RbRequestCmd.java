/*
 * A two-step chain: RbParamsRequest runs with a fixed argument to obtain RbParams. An
 * RbRequestCommand built from those params is then chained, and its CommandStatus becomes this
 * command's result.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RbParams;
import ru.pelraro.mailbox.cmd.server.RbRequestCommand;

public class RbRequestCmd extends ChainedCommand
{
    public RbRequestCmd(final Context context)
    {
        chain(new RbParamsRequest(context, "10457"), new Step<RbParamsRequest, RbParams>()
        {
            @Override
            public void execute(StepContext stepContext, RbParamsRequest dependency, RbParams result)
            {
                // The second command is chained only inside the first step, so it always uses the
                // params that the first request returned.
                chain(new RbRequestCommand(context, result), new Step<RbRequestCommand, CommandStatus<?>>()
                {
                    @Override
                    public void execute(StepContext stepContext, RbRequestCommand dependency, CommandStatus<?> result)
                    {
                        setResult(result);
                    }
                });
            }
        });
    }
}
