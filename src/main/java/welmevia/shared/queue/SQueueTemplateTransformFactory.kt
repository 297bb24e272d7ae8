/*
 * Supplies a Transform that turns an SQueueTemplate into its queue's full name and back. Only the
 * name is kept in string form. When reading, the name is resolved through the RawQueueLocator and
 * paired with the transformer passed to toTransformChecked, so the rebuilt template uses that
 * transformer and not the one it had before.
 */
package welmevia.shared.queue

import welmevia.shared.transform.AbstractTransform
import welmevia.shared.transform.Transform
import welmevia.shared.transform.TransformException
import welmevia.shared.transform.Transformer
import welmevia.shared.transform.TypedTransformFactory

class SQueueTemplateTransformFactory(val queueLocator: RawQueueLocator):
        TypedTransformFactory<SQueueTemplate, String>(SQueueTemplate::class.java, String::class.java) {

    override fun toTransformChecked(transformer: Transformer,
                                    sourceType: Class<SQueueTemplate>,
                                    resultType: Class<String>): Transform<SQueueTemplate, String> {
        return object : AbstractTransform<SQueueTemplate, String>(SQueueTemplate::class.java, String::class.java) {

            override fun fromSource(instance: SQueueTemplate?): String? {
                // A null template, or one whose queue is null, gives null.
                return instance?.queue?.getQueueFullName()
            }

            override fun toSource(value: String?): SQueueTemplate {
                // If the locator finds no queue for the name, conversion fails with
                // TransformException, so no template is built on a null queue.
                return SQueueTemplate(queueLocator.getQueue(value)
                        ?: throw TransformException("Unabled to load RawQueue(${value})"), transformer)
            }

        }
    }

}
