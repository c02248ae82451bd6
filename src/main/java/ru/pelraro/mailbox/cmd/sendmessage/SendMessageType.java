/*
 * Maps each kind of outgoing message to the factory that creates its parameter builders. Each call
 * to getMsgParamsFactory returns a new factory holding the given listener and message id. The
 * factory then puts these on each builder it makes, with the message id stored as
 * sendingModeMessageId.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressObserver;

public enum SendMessageType {
    /**
     * New mail message
     */
    NEW_MAIL {
        @Override
        public MessageParamsFactory getMsgParamsFactory(ProgressObserver progressListener, String messageId) {
            return new NewMailParamsFactory<>(progressListener, messageId);
        }
    },
    /**
     * Reply on mail
     */
    REPLY {
        @Override
        public MessageParamsFactory getMsgParamsFactory(ProgressObserver progressListener, String messageId) {
            return new ReplyParamsFactory<>(progressListener, messageId);
        }
    },
    /**
     * Redirect mail
     */
    REDIRECT {
        // The redirect factory cannot build edit params: its buildEditParams throws
        // UnsupportedOperationException.
        @Override
        public MessageParamsFactory getMsgParamsFactory(ProgressObserver progressListener, String messageId) {
            return new RedirectParamsFactory<>(progressListener, messageId);
        }
    },
    /**
     * Forward mail
     */
    FORWARD {
        @Override
        public MessageParamsFactory getMsgParamsFactory(ProgressObserver progressListener, String messageId) {
            return new ForwardParamsFactory<>(progressListener, messageId);
        }
    },
    /**
     * Draft mail message
     */
    DRAFT {
        @Override
        public MessageParamsFactory getMsgParamsFactory(ProgressObserver progressListener, String messageId) {
            return new DraftParamsFactory<>(progressListener, messageId);
        }
    };

    abstract public MessageParamsFactory getMsgParamsFactory(ProgressObserver progressListener, String messageId);
}
