/*
 * Wraps NodeTypeRegistry.getNodeDefinition, bound to one receiver, as a one-argument function from
 * a node type string to its definition or null.
 */
package sh.hnet.comfychair

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import sh.hnet.comfychair.workflow.NodeTypeDefinition
import sh.hnet.comfychair.workflow.NodeTypeRegistry

internal class NodeDefinitionFunction(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    NodeTypeRegistry::class.java,
    "getNodeDefinition",
    "getNodeDefinition(Ljava/lang/String;)Lsh/hnet/comfychair/workflow/NodeTypeDefinition;",
    0,
),
    Function1<String, NodeTypeDefinition?> {
        /**
         * The receiver must be a NodeTypeRegistry, or this cast throws ClassCastException.
         */
        override fun invoke(nodeType: String) = (receiver as NodeTypeRegistry).getNodeDefinition(nodeType)
    }
