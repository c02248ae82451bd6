package ru.pelraro.mailbox.cmd;

import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.fragments.settings.pin.PinStorage;

/**
 * Compares the typed PIN with the saved one; the result is true when they match.
 */
public class CheckPinCmd extends Command<PinCode, Boolean> {

    private final PinStorage mPinStorage;

    public CheckPinCmd(PinStorage pinStorage, PinCode pinCode) {
        super(pinCode);
        mPinStorage = pinStorage;
    }

    @Override
    protected Boolean onExecute() {
        return mPinStorage.checkPin(getParams());
    }
}
