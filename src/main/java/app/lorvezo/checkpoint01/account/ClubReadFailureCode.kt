/*
 * Lists the stages where a club read can fail, from transport to decoding.
 */
package app.lorvezo.checkpoint01.account

enum class ClubReadFailureCode {
    TRANSPORT,
    REDIRECT,
    INVALID_CONTENT_TYPE,
    INVALID_ETAG,
    BODY_TOO_LARGE,
    INVALID_UTF8,
    INVALID_BODY,
    REVALIDATION_304,
    HTTP_SERVER,
    HTTP_OTHER,
    DECODER,
}
