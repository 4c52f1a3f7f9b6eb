/*
 * Lists four authentication kinds as plain constants without any attached credential data.
 */
package sh.hnet.comfychair.model

enum class AuthType {
    NONE,
    BASIC,
    BEARER,
    BROWSER,
}
