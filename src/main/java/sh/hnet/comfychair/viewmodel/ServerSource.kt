/*
 * Pairs a name with a media value whose type is left open as Any.
 */
package sh.hnet.comfychair.viewmodel

class ServerSource(val name: String, val media: Any)
