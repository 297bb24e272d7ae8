/*
 * Creates bean instances from DynamoDB records by calling a constructor of beanType with record
 * values, one per column. The constructor is chosen once: the no-arg one if present, else the
 * first in beanType.constructors. Construction checks up front that the columns line up with the
 * constructor's parameters, so newBean can index columns by position.
 */
package welmevia.shared.dynamodb

import welmevia.shared.reflect.ReflectUtil
import welmevia.shared.util.FatalException
import welmevia.shared.util.StringUtil

class DyConstructorBeanFactory(
    val beanType: Class<*>,
    val columns: List<DyColumn>
): DyBeanFactory {

    // Prefer the no-arg constructor, otherwise the first public one
    private val constructor = beanType.constructors.firstOrNull { it.parameterTypes.isEmpty() } ?: beanType.constructors[0]
    /**
     * A mismatch fails fast with FatalException. With the no-arg constructor there are no
     * parameters, so any column list passes and newBean reads no columns.
     */
    init {
        if(columns.size < constructor.parameterTypes.size){
            throw FatalException(
                "Not enought Columns(#${columns.size}) for Constructor(#${constructor.parameterTypes.size}" +
                        ")\n" +
                        "DyMapping(${beanType.simpleName})\n" +
                        " args:   (${constructor.parameterTypes.joinToString()}) columns:(${columns.joinToString()})"
            )
        }
        val columnsIt = columns.iterator()
        for(argType in constructor.parameterTypes){
            if(!columnsIt.hasNext()){
                throw FatalException(
                    "Not enought columns, DyMapping(${beanType.simpleName})\n" +
                            " args:   (${constructor.parameterTypes.joinToString()}) columns:(${columns.joinToString()})"
                )
            }

            val column = columnsIt.next()

            // Column i must match parameter i by ReflectUtil.isSameType. For example, parameters
            // (String, Int) need the first two columns to carry those types; later columns are not
            // checked.
            if(!ReflectUtil.isSameType(argType, column.valueType)){
                throw FatalException(
                    "DyMapping(${beanType.simpleName}) arg:<${argType.simpleName}> != column(${column}):<${column.valueType.simpleName}>\n" +
                            " args:   (${constructor.parameterTypes.joinToString()}) columns:(${columns.joinToString()})"
                )

            }
        }
    }
    override fun newBean(record: DyRecord): Any {
        val length = constructor.parameterTypes.size
        val args  = arrayOfNulls<Any>(length)

        // Only the first length columns are read, and any extra columns are ignored.
        for(i in 0 until length){
            val column = columns[i]
            args[i] = record[column]
        }
        try {
            return constructor.newInstance(*args)
        }catch(ex: Exception){
            throw RuntimeException(
                "Constructor ${ReflectUtil.toString(ex)}\n" +
                "${beanType.simpleName}(${constructor.parameterTypes.map{it.simpleName}.joinToString()})\n" +
                "  (${args.map{StringUtil.toStringDebug(it) + "<${it?.javaClass?.simpleName ?:"NULL"}>"}.joinToString()})" +
                "",ex
            )
        }
    }
}
