package ru.pelraro.mailbox.cmd.server;

/**
 * Where a @Param goes: the query string (GET), the form body (POST, which makes the request a
 * POST), or a {name} segment of the path (URL).
 */
public enum HttpMethod {
    GET,
    POST,
    URL
}
