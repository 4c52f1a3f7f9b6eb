/*
 * Lists the four states of a connection attempt, including failure.
 */
package sh.hnet.comfychair.ui.screens

enum class ConnectionState { IDLE, CONNECTING, FAILED, CONNECTED }
