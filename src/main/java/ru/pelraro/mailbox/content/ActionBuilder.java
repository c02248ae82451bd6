package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.SingleCompleteListener;

/**
 * What a caller sets on a loader, editor or tracker before it runs: the listeners of the
 * submitted commands.
 */
public interface ActionBuilder<T> {

    T withListener(CommandCompleteListener listener);

    T withSingleCallback(SingleCompleteListener callback);
}
