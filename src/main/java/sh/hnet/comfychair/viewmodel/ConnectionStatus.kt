package sh.hnet.comfychair.viewmodel

/** The session WebSocket's state as the screens show it. */
enum class ConnectionStatus { CONNECTED, CONNECTING, RECONNECTING, FAILED, DISCONNECTED }
