package ru.pelraro.mailbox.cmd;

import java.util.Map;

/**
 * A command whose run the request pools report to analytics, under this name and with these
 * params.
 */
public interface LoggableCommand {
    String getNameForEventLogger();

    Map<String, String> getParamsForLogger();
}
