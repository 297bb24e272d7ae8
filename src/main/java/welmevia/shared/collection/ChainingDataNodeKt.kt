/*
 * Lets callers write a chain b, which reads a before b.
 */
package welmevia.shared.collection

infix fun DataNode.chain(next:DataNode) : DataNode {
    return ChainingDataNode(this,next)
}
