package sh.hnet.comfychair.viewmodel

/** Node-ID generator passed to subgraph unpacking. */
internal fun WorkflowEditorViewModel.unpackedNodeIdGenerator(): () -> String = this::generateUniqueNodeId
