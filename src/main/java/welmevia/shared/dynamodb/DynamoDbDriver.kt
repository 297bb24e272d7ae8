/*
 * Wraps an AWS SDK DynamoDB client in fluent builders for creating tables and for putting,
 * updating, getting, deleting, querying and scanning items. Each driver method returns a builder.
 * The builder collects attributes, key conditions through Indexed and filter expressions through
 * Whereable, then sends one request when it is invoked with (). The inner builders read the
 * driver's client and its debugging flag, and while debugging is on they log a readable summary of
 * the request through log4j. Query and scan results fetch later pages by copying lastEvaluatedKey
 * into the exclusiveStartKey of the request they were built from, so a result object changes that
 * request. Returned item maps are wrapped in Record, whose get converts one attribute through
 * toModel.
 */
package welmevia.shared.dynamodb

import com.amazonaws.ClientConfiguration
import com.amazonaws.Protocol
import com.amazonaws.auth.AWSCredentials
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.client.builder.AwsClientBuilder
import com.amazonaws.regions.Regions
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest
import com.amazonaws.services.dynamodbv2.model.DeleteItemResult
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest
import com.amazonaws.services.dynamodbv2.model.GetItemRequest
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement
import com.amazonaws.services.dynamodbv2.model.KeyType
import com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndex
import com.amazonaws.services.dynamodbv2.model.Projection
import com.amazonaws.services.dynamodbv2.model.ProjectionType
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput
import com.amazonaws.services.dynamodbv2.model.PutItemRequest
import com.amazonaws.services.dynamodbv2.model.PutItemResult
import com.amazonaws.services.dynamodbv2.model.QueryRequest
import com.amazonaws.services.dynamodbv2.model.ResourceInUseException
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException
import com.amazonaws.services.dynamodbv2.model.ReturnValue
import com.amazonaws.services.dynamodbv2.model.ScanRequest
import com.amazonaws.services.dynamodbv2.model.TableStatus
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult
import com.amazonaws.services.dynamodbv2.util.TableUtils
import welmevia.shared.collection.Page
import welmevia.shared.collection.extensions.forEachEntry
import welmevia.shared.dynamodb.dyext.toModel
import welmevia.shared.kotlin.extensions.isSubTypeOf
import welmevia.shared.node.SModel
import welmevia.shared.string.extensions.plusAssign
import welmevia.shared.util.FatalException
import java.util.Date
import java.util.LinkedList
import org.apache.log4j.Logger

/**
 * Owns the single client that every builder it hands out uses, so all requests from one driver
 * share that client's credentials, region and endpoint.
 */
class DynamoDbDriver(private val client: AmazonDynamoDB) {
    /**
     * Read by the inner builders each time they are invoked, not when they are created, so
     * switching it on affects builders that already exist.
     */
    var debugging = false

    /**
     * Returns the names from one listTables call; the response's LastEvaluatedTableName is not
     * followed, so only the tables in that one response are listed.
     */
    fun listTables(): List<String> = client.listTables().tableNames

    fun createTable(name: String): TableBuilder {
        // TableBuilder is nested rather than inner, so it gets the flag as a lambda; it then sees
        // the value the flag has when invoke runs, not when createTable was called.
        return TableBuilder(client, { debugging }, CreateTableRequest().withTableName(name))
    }

    fun put(table: String): PutBuilder {
        return PutBuilder(table)
    }

    fun update(table: String): UpdateBuilder {
        return UpdateBuilder(table)
    }

    fun get(table: String): GetBuilder {
        return GetBuilder(table)
    }

    fun delete(table: String): DeleteBuilder {
        return DeleteBuilder(table)
    }

    fun query(table: String): QueryBuilder {
        return QueryBuilder(table)
    }

    fun scan(table: String): ScanBuilder {
        return ScanBuilder(table)
    }

    /**
     * Builds the Key map for update and delete by taking the first value of each condition's value
     * list. associateBy keeps the last condition when an attribute repeats, and a condition with
     * an empty value list makes the index access throw. Example: hashEq("id", 7) followed by
     * rangeEq("ts", 3) gives {id -> value of 7, ts -> value of 3}.
     */
    fun List<DyCondition>.toKeyMap(): Map<String, AttributeValue> {
        return this.associateBy(keySelector = { it.attribute },
                valueTransform = { it.condition.attributeValueList[0] })
    }

    /**
     * Appends the receiver once for each step of 1..repeat, so zero or a negative count yields an
     * empty string. Example: "ab".times(3) gives "ababab". It is not declared as an operator, so
     * it is called by name.
     */
    fun String.times(repeat: Int):String{
        val buffer = StringBuilder()
        for (i in 1..repeat){
            buffer += this
        }
        return buffer.toString()
    }

    /**
     * Puts the spacer before the first line and after every newline, then trimEnd drops trailing
     * whitespace. Example: "a=1\nb=2\n".indent(2) first becomes "  a=1\n  b=2\n  " and then "
     * a=1\n  b=2". The result therefore never ends in a newline, and the next text a caller
     * appends continues on the same line.
     */
    fun String.indent(spaces: Int = 2): String{
        val spacer = " ".times(spaces)
        return spacer + this.replace("\n","\n$spacer").trimEnd()
    }

    /**
     * Produces one "attribute=condition" line per key condition, for the debug logs of update and
     * delete.
     */
    fun List<DyCondition>.toStringDebug():String{
        val str = StringBuilder()
        this.forEach { cond ->
            str += "${cond.attribute}=${cond.condition}\n"
        }
        return str.toString()
    }

    companion object {
        /**
         * Shared by the driver and by every builder; debug output only goes out while the driver's
         * debugging flag is set.
         */
        val log: Logger = Logger.getLogger(DynamoDbDriver::class.java)

        @JvmStatic
        fun toProd(credsProvider: AWSCredentialsProvider, region:Regions):DynamoDbDriver{
            // Turning off response metadata caching keeps the client from holding the metadata of
            // each request it makes, which matters for a long-lived production client.
            val client = AmazonDynamoDBClient.builder()
                .withClientConfiguration(ClientConfiguration().withCacheResponseMetadata(false))
                .withCredentials(credsProvider)
                .withRegion(region)
                .build()
            return DynamoDbDriver(client)
        }

        @JvmStatic
        fun toLocal(port:Int):DynamoDbDriver{
            // Targets a DynamoDB endpoint on localhost at the given port over plain HTTP, using
            // fixed credentials and a fixed signing region string.
            val client = AmazonDynamoDBClient.builder()
                .withCredentials(object : AWSCredentialsProvider {
                    // placeholder credentials for a local endpoint
                    override fun getCredentials(): AWSCredentials = BasicAWSCredentials("local", "local")

                    // The credentials never change, so there is nothing to refresh.
                    override fun refresh() {}
                })
                .withClientConfiguration(ClientConfiguration().withProtocol(Protocol.HTTP))
                .withEndpointConfiguration(AwsClientBuilder.EndpointConfiguration("localhost:$port","local"))
                .build()
            return DynamoDbDriver(client)
        }

        /**
         * Returns true only when describeTable reports ACTIVE. A table that is CREATING, UPDATING
         * or DELETING gives false even though it exists, and a missing table gives false through
         * ResourceNotFoundException. Any other exception from describeTable reaches the caller.
         */
        fun tableExists(dynamo:AmazonDynamoDB, tableName:String):Boolean{
            try {
                val result = dynamo.describeTable(DescribeTableRequest(tableName))
                val description = result.table
                return TableStatus.ACTIVE.toString() == description.tableStatus
            }catch (e: ResourceNotFoundException){
                return false
            }
        }
    }

    /**
     * Accumulates attribute definitions, key schema elements and index settings; nothing reaches
     * DynamoDB until invoke, and invoke does nothing when the table is already ACTIVE.
     */
    class TableBuilder(val client: AmazonDynamoDB, val debugging: ()->Boolean,
                       val tableRequest: CreateTableRequest){
        /**
         * The numbers passed to these ArrayLists are initial capacities only and put no limit on
         * how many entries can be added.
         */
        val attributes = ArrayList<AttributeDefinition>(10)
        val keys = ArrayList<KeySchemaElement>(1)
        val localSecondaryIndexes = ArrayList<SecondaryIndex>(5)
        val globalSecondaryIndexes = ArrayList<SecondaryIndex>(5)

        /**
         * The first matching branch wins. Strings and other CharSequences map to "S"; Date, boxed
         * Number subclasses and the listed primitive types map to "N". Boolean and every other
         * class fall through to "S".
         */
        fun Class<*>.getDynamoDataType():String{
            return when {
                this.isSubTypeOf(CharSequence::class.java) -> "S"
                this.isSubTypeOf(Date::class.java) -> "N"
                this.isSubTypeOf(Number::class.java) -> "N"
                this.isSubTypeOf(Int::class.java) -> "N"
                this.isSubTypeOf(Long::class.java) -> "N"
                this.isSubTypeOf(Float::class.java) -> "N"
                this.isSubTypeOf(Double::class.java) -> "N"
                this.isSubTypeOf(Boolean::class.java) -> "S" // TODO something about non strings
                else -> "S" // TODO something about non strings
            }
        }

        fun addAttribute(name:String, type:Class<*>):TableBuilder{
            return addAttribute(name, type.getDynamoDataType())
        }

        /**
         * DynamoDB expects definitions only for attributes that appear in the key schema of the
         * table or one of its indexes, so non-key attributes are not added here.
         */
        fun addAttribute(name:String, type:String):TableBuilder{
            attributes += AttributeDefinition(name, type)
            return this
        }

        /**
         * Key elements go into the list in call order. DynamoDB expects the HASH element first, so
         * hashKey must be called before rangeKey.
         */
        fun hashKey(attributeName:String):TableBuilder{
            keys += KeySchemaElement(attributeName, KeyType.HASH)
            return this
        }

        fun rangeKey(attributeName:String):TableBuilder{
            keys += KeySchemaElement(attributeName, KeyType.RANGE)
            return this
        }

        fun addIndexLocal(name:String):SecondaryIndex{
            // A local index shares the table's partition key, so this copies the HASH attribute
            // already added. hashKey must be called first, or first throws NoSuchElementException.
            // The returned index is already registered; set its range with withRange.
            val hash = keys.first { it.keyType == KeyType.HASH.toString() }.attributeName
            return SecondaryIndex(name, true, hash).also { localSecondaryIndexes += it }
        }

        /**
         * A global index has its own partition key. The returned object is already registered, so
         * later with* calls on it still take effect at invoke.
         */
        fun addGlobalIndex(name:String, hash:String):SecondaryIndex{
            return SecondaryIndex(name, false, hash).also { globalSecondaryIndexes += it }
        }

        operator fun invoke() = invoke(DyTable.DEFAULT_READ_CAPACITY, DyTable.DEFAULT_WRITE_CAPACITY)

        /**
         * When the table is not ACTIVE, this logs the definition, moves the collected lists onto
         * the request, sets the throughput, sends createTable and blocks until the table is
         * active. If createTable throws ResourceInUseException, the table is being created or
         * changed elsewhere; the response is then null, but the wait still runs.
         */
        operator fun invoke(readCapacity:Long, writeCapacity:Long):CreateTableResult{
            // When the table already exists the result wraps null.
            if (!tableExists(client, tableRequest.tableName)){
                // Renders the table name, attributes, keys and both index groups in a
                // brace-delimited block so a table definition can be read in one debug entry.
                if (debugging()){
                    val str = StringBuilder()
                    str += "Create(${tableRequest.tableName}){\n"
                    attributes.forEach { attribute ->
                        str += "  $attribute\n"
                    }
                    str += "} primary {\n"
                    keys.forEach { key ->
                        str += "  $key\n"
                    }
                    if (localSecondaryIndexes.isNotEmpty()){
                        str += "} local {\n"
                        localSecondaryIndexes.forEach { index ->
                            str += "  ${index.name}={\n"
                            str += "     hash=${index.hash}\n"
                            if (index.range != null){
                                str += "     range=${index.range}\n"
                            }
                            str += "  }\n"
                        }
                    }
                    if (globalSecondaryIndexes.isNotEmpty()){
                        str += "} global {\n"
                        globalSecondaryIndexes.forEach { index ->
                            str += "  ${index.name}={\n"
                            str += "     hash=${index.hash}\n"
                            if (index.range != null){
                                str += "     range=${index.range}\n"
                            }
                            str += "  }\n"
                        }
                    }
                    str += "}\n"
                    log.debug(str)
                }

                tableRequest.withAttributeDefinitions(attributes)
                tableRequest.withKeySchema(keys)

                // The index lists are attached only when they are non-empty, so a table without
                // indexes sends no index fields at all.
                if (localSecondaryIndexes.isNotEmpty()){
                    tableRequest.withLocalSecondaryIndexes(localSecondaryIndexes.map { it.buildLocal() })
                }
                if (globalSecondaryIndexes.isNotEmpty()){
                    tableRequest.withGlobalSecondaryIndexes(globalSecondaryIndexes.map { it.buildGlobal() })
                }

                // Example: invoke(10, 5) provisions 10 read and 5 write capacity units, while
                // invoke() uses the DyTable defaults.
                val throughput = ProvisionedThroughput().withReadCapacityUnits(readCapacity)
                tableRequest.withProvisionedThroughput(throughput.withWriteCapacityUnits(writeCapacity))

                val response = try {
                    client.createTable(tableRequest)
                }catch (ex: ResourceInUseException){
                    null
                }
                try {
                    // waitUntilActive polls until the table reports ACTIVE. Only
                    // ResourceNotFoundException is turned into a FatalException; anything else it
                    // throws reaches the caller.
                    TableUtils.waitUntilActive(client, tableRequest.tableName)
                    return CreateTableResult(response)
                }catch (ex:ResourceNotFoundException){
                    throw FatalException("Dynamo Resource Not Found, see table \"${tableRequest.tableName}\"")
                }
            }
            return CreateTableResult(null)
        }

        /**
         * Holds the settings of one secondary index until build turns them into the SDK's
         * LocalSecondaryIndex or GlobalSecondaryIndex.
         */
        class SecondaryIndex(val name: String, val isLocal:Boolean, val hash: String, var range:String? = null){
            /**
             * Read only when build creates a global index; a local index is built without its own
             * throughput.
             */
            var readCapacity: Long = 5
            var writeCapacity: Long = 5
            var projectionType: ProjectionType = ProjectionType.ALL
            /**
             * Fields are appended by every withProjectFields call and never cleared. They are sent
             * only when the projection type is INCLUDE.
             */
            val projectedFields: MutableList<String> = ArrayList(10)

            fun withRange(range:String?):SecondaryIndex{
                this.range = range
                return this
            }

            fun withReadCapacity(read:Long):SecondaryIndex{
                this.readCapacity = read
                return this
            }

            fun withWriteCapacity(write:Long):SecondaryIndex{
                this.writeCapacity = write
                return this
            }

            /**
             * Switches the projection to KEYS_ONLY. Fields added earlier stay in the list but are
             * not sent, since build attaches them only for INCLUDE.
             */
            fun withProjectKeys():SecondaryIndex = withProjectFields(ProjectionType.KEYS_ONLY, listOf())

            fun withProjectAll():SecondaryIndex = withProjectFields(ProjectionType.ALL, listOf())

            fun withProjectFields(fields:Iterable<String>):SecondaryIndex{
                return withProjectFields(ProjectionType.INCLUDE, fields)
            }

            fun withProjectFields(vararg fields:String):SecondaryIndex{
                return withProjectFields(ProjectionType.INCLUDE, fields.toList())
            }

            /**
             * Example: withProjectFields("a").withProjectFields("b") leaves the type INCLUDE with
             * the fields [a, b], so the index carries a and b as non-key attributes.
             */
            fun withProjectFields(type:ProjectionType, fields:Iterable<String>):SecondaryIndex{
                this.projectionType = type
                this.projectedFields += fields
                return this
            }

            fun buildLocal(): LocalSecondaryIndex {
                // build(true) returns a LocalSecondaryIndex, which is what this cast depends on.
                return build(true) as LocalSecondaryIndex
            }

            fun buildGlobal(): GlobalSecondaryIndex {
                return build(false) as GlobalSecondaryIndex
            }

            /**
             * The key schema always starts with HASH and adds RANGE only when range is set. Only a
             * global index gets a ProvisionedThroughput here. The return type is Any because the
             * two SDK index classes share no useful supertype, so buildLocal and buildGlobal cast
             * the result.
             */
            fun build(isLocal:Boolean):Any{
                val keys = ArrayList<KeySchemaElement>(2)
                keys.add(KeySchemaElement(hash, KeyType.HASH))
                if (range != null){
                    keys += KeySchemaElement(range, KeyType.RANGE)
                }

                val projection = when(projectionType){
                    ProjectionType.INCLUDE -> Projection().withProjectionType(projectionType).withNonKeyAttributes(projectedFields)
                    else -> Projection().withProjectionType(projectionType)
                }

                return if (isLocal){
                    LocalSecondaryIndex().withIndexName(name).also {
                        it.setKeySchema(keys)
                        it.projection = projection
                    }
                }else {
                    GlobalSecondaryIndex().withIndexName(name).also {
                        it.provisionedThroughput = ProvisionedThroughput(readCapacity, writeCapacity)
                        it.setKeySchema(keys)
                        it.projection = projection
                    }
                }
            }
        }
    }
    /**
     * Carries the SDK's createTable response, which is null both when the table was already ACTIVE
     * and when createTable reported the table as in use.
     */
    class CreateTableResult(val response:com.amazonaws.services.dynamodbv2.model.CreateTableResult?)

    /**
     * Sends a full PutItem built from data. The expressionSet filled through where and whereOr is
     * passed to the request's filter extension as its condition.
     */
    inner class PutBuilder(val table:String): Whereable {
        /**
         * NONE returns no attributes, while ALL_OLD asks DynamoDB to return the item this put
         * replaced.
         */
        var returnType = ReturnValue.NONE

        override val expressionSet = DyExpressionSet.simple()

        /**
         * The whole new item. PutItem replaces any stored item with the same key, so attributes
         * left out of this map do not survive the put.
         */
        val data = HashMap<String,AttributeValue>(10)

        /**
         * A null value is skipped rather than stored, so that attribute is simply missing from the
         * new item. Setting the same attribute twice keeps the last value.
         */
        fun setValue(attribute:String, value:Any?):PutBuilder{
            if (value != null){
                data[attribute] = value.toAttributeValue()
            }
            return this
        }

        fun returnNone():PutBuilder{
            returnType = ReturnValue.NONE
            return this
        }

        fun returnAllOld():PutBuilder{
            returnType = ReturnValue.ALL_OLD
            return this
        }

        /**
         * Builds a fresh request from the current state on every call. A missing table becomes a
         * FatalException; other errors, including a failed condition, reach the caller unchanged.
         */
        operator fun invoke():PutResult{
            val request = PutItemRequest().also {
                it.withTableName(table)
                it.withItem(data)
                it.filter(expressionSet)
                it.withReturnValues(returnType)
            }
            // Logs the item attributes and, when present, the condition expression.
            if (debugging){
                val str = StringBuilder("PutTable($table){\n")
                data.forEachEntry { key, value ->
                    str += "  $key=$value\n"
                }
                str += "} "
                if (expressionSet.isNotEmpty()){
                    str += " expression { \n"
                    str += "  ${expressionSet.toStringDebug()}"
                    str += "}\n"
                }
                log.debug(str)
            }
            try {
                return PutResult(client.putItem(request))
            }catch (ex:ResourceNotFoundException){
                throw FatalException("Dynamo Resource Not Found, see table \"$table\"")
            }
        }
    }
    class PutResult(val result:PutItemResult)


    /**
     * Builds an UpdateItem request from SET, ADD and REMOVE clauses. Attribute names and values
     * are written as aliases from aliasSet, not as literals, and the item key comes from the
     * Indexed conditions.
     */
    inner class UpdateBuilder(val table:String): Whereable, Indexed<UpdateBuilder> {
        /**
         * Created once with the table name; the return* methods write into it directly, and invoke
         * adds the key, the update expression and the condition.
         */
        val request = UpdateItemRequest().withTableName(table)
        /**
         * This same set is passed to filter in invoke, so the placeholders of the condition and
         * those of the update clauses are registered together.
         */
        val aliasSet = DyExpressionAliasSet()

        override val indexConditions = LinkedList<DyCondition>()
        override val expressionSet = DyExpressionSet.simple()

        val setExpression = LinkedList<String>()
        val addExpression = LinkedList<String>()
        val removeExpression = LinkedList<String>()

        /**
         * A non-null value becomes a SET clause "nameAlias = valueAlias". A null value removes the
         * attribute through a REMOVE clause instead.
         */
        fun setValue(attribute:String, value: Any?):UpdateBuilder{
            val attributeAlias = aliasSet.attributeAlias(attribute)
            if (value != null){
                val valueAlias = aliasSet.valueAlias(value)
                setExpression.add("$attributeAlias = $valueAlias")
            }else{
                removeExpression.add(attributeAlias.toString())
            }
            return this
        }

        /**
         * ADD adds a number to the attribute or adds elements to a set attribute. The clause is
         * written as "nameAlias valueAlias", separated by a space.
         */
        fun setAdd(attribute:String, value: Any):UpdateBuilder{
            val attributeAlias = aliasSet.attributeAlias(attribute)
            val valueAlias = aliasSet.valueAlias(value)
            addExpression.add("$attributeAlias $valueAlias")
            return this
        }

        /**
         * Expressed as a SET clause that subtracts from the attribute's current value, for example
         * "nameAlias = nameAlias - valueAlias".
         */
        fun setSubtract(attribute:String, value: Any):UpdateBuilder{
            val attributeAlias = aliasSet.attributeAlias(attribute)
            val valueAlias = aliasSet.valueAlias(value)
            setExpression.add("$attributeAlias = $attributeAlias - $valueAlias")
            return this
        }

        /**
         * Example: setSum("total", "a", "b") adds "totalAlias = aAlias + bAlias", which sets total
         * to the sum of the other attributes' stored values.
         */
        fun setSum(attribute:String, vararg attributes:String):UpdateBuilder{
            val attributeAlias = aliasSet.attributeAlias(attribute)
            val otherAttributeAliases = attributes.map { aliasSet.attributeAlias(it) }
            setExpression.add("$attributeAlias = ${otherAttributeAliases.joinToString(" + ")}")
            return this
        }

        /**
         * Until one of these is called the request carries no ReturnValues, so DynamoDB returns no
         * attributes.
         */
        private fun returnEnum(value: ReturnValue):UpdateBuilder{
            this.request.withReturnValues(value)
            return this
        }

        fun returnNone():UpdateBuilder{
            return returnEnum(ReturnValue.NONE)
        }

        fun returnAllOld():UpdateBuilder{
            return returnEnum(ReturnValue.ALL_OLD)
        }

        fun returnAllNew():UpdateBuilder{
            return returnEnum(ReturnValue.ALL_NEW)
        }

        fun returnUpdatedNew():UpdateBuilder{
            return returnEnum(ReturnValue.UPDATED_NEW)
        }

        fun returnUpdatedOld():UpdateBuilder{
            return returnEnum(ReturnValue.UPDATED_OLD)
        }

        /**
         * Logs the request when debugging, then sets the key, assembles the update expression,
         * applies the condition and sends the request. A failed condition is reported as
         * success=false rather than thrown.
         */
        operator fun invoke(): UpdateResult {

            if (debugging){
                val str = StringBuilder()
                str += "Update(${request.tableName})\n"
                str += indexConditions.toStringDebug().indent(2)
                str += "  ${expressionSet.toStringDebug()}\n"
                str += "  SET ${setExpression.joinToString (", ")}\n"
                str += "  ADD${addExpression.joinToString (", ")}\n"
                str += "  REMOVE${removeExpression.joinToString (", ")}\n"
                str += "}\n"
                log.debug(str)
            }

            // Only the first value of each condition is used, so every key condition acts as an
            // equality.
            request.withKey(indexConditions.toKeyMap())

            // Clauses go in SET, ADD, REMOVE order and each one begins with a space. Example: one
            // setValue and one null setValue give " SET a = v REMOVE b" written with aliases.
            val updateExpression = StringBuilder()
            if (setExpression.isNotEmpty()){
                updateExpression += " SET ${setExpression.joinToString (", ")}"
            }
            if (addExpression.isNotEmpty()){
                updateExpression += " ADD ${addExpression.joinToString (", ")}"
            }
            if (removeExpression.isNotEmpty()){
                updateExpression += " REMOVE ${removeExpression.joinToString (", ")}"
            }
            request.withUpdateExpression(updateExpression.toString())
            request.filter(expressionSet, aliasSet)
            try {
                return UpdateResult(true, client.updateItem(request))
            } catch (ex:ResourceNotFoundException){
                throw FatalException("Dynamo Resource Not Found, see table \"$table\"")
            }catch (ex:ConditionalCheckFailedException){
                // Callers test success instead of catching ConditionalCheckFailedException; the
                // result returned in that case is an empty UpdateItemResult.
                return UpdateResult(false, UpdateItemResult())
            }catch (ex:Exception){
                throw ex;
            }
        }
    }

    /**
     * success is false only when the update's condition failed; result then holds no attributes.
     */
    class UpdateResult(val success:Boolean, val result:UpdateItemResult)

    /**
     * Deletes the item addressed by the Indexed conditions, optionally guarded by the Whereable
     * condition.
     */
    inner class DeleteBuilder(val table:String): Indexed<DeleteBuilder>, Whereable {

        override val indexConditions = ArrayList<DyCondition>(2)
        override val expressionSet = DyExpressionSet.simple()

        var returnType = ReturnValue.NONE

        fun returnNone():DeleteBuilder{
            returnType = ReturnValue.NONE
            return this
        }

        fun returnAllOld():DeleteBuilder{
            returnType = ReturnValue.ALL_OLD
            return this
        }

        /**
         * The request is built before the debug log. A missing table becomes a FatalException, and
         * a failed condition reaches the caller as ConditionalCheckFailedException.
         */
        operator fun invoke():DeleteResult{
            val request = DeleteItemRequest().also { it: DeleteItemRequest ->
                it.withTableName(table)
                it.withKey(indexConditions.toKeyMap())
                it.filter(expressionSet)
                it.withReturnValues(returnType)
            }

            if (debugging){
                val str = StringBuilder("DeleteTable($table){\n")
                str += indexConditions.toStringDebug().indent()
                str += "} ${expressionSet.toStringDebug()}"
                log.debug(str)
            }

            try {
                return DeleteResult(client.deleteItem(request))
            }catch (ex:ResourceNotFoundException){
                throw FatalException("Dynamo Resource Not Found, see table \"$table\"")
            }
        }
    }
    /**
     * With ALL_OLD selected, result holds the deleted item's attributes.
     */
    class DeleteResult(val result:DeleteItemResult)

    /**
     * Reads one item by its full key; it takes no filter conditions.
     */
    inner class GetBuilder(val table:String): Indexed<GetBuilder> {

        override val indexConditions = ArrayList<DyCondition>(2)

        /**
         * Each condition's first value becomes a key entry. When DynamoDB finds no item, the
         * shared EmptyRecord is returned instead of null, so callers can test isEmpty.
         */
        operator fun invoke():Record{
            val request = GetItemRequest()
            request.withTableName(table)
            indexConditions.forEach { cond ->
                request.addKeyEntry(cond.attribute, cond.condition.attributeValueList[0])
            }
            if (debugging){
                val str = StringBuilder()
                str += "Get($table){\n"
                indexConditions.forEach { cond ->
                    str += "  ${cond.attribute}=${cond.condition}\n"
                }
                str += "}\n"
                log.debug(str)
            }
            try {
                val result = client.getItem(request)
                return  if (result.item == null) EmptyRecord else Record(result.item)
            } catch (ex: ResourceNotFoundException){
                throw FatalException("Dynamo Resource Not Found, see table \"$table\"")
            }
        }
    }


    /**
     * Holds the request and the current page. moveNext fetches the next page into result and
     * changes the request's start key, so getList, size and iterator always reflect just the
     * current page.
     */
    inner class QueryResult(private val request: QueryRequest,
                            private var result: com.amazonaws.services.dynamodbv2.model.QueryResult): Page<Record>, Iterable<Record> {
        fun isEmpty():Boolean = size() == 0

        /**
         * Counts the items in the current page only. The boxed count can be null, and
         * getHitCount's !! throws in that case.
         */
        fun size():Int? = result.count

        override fun getList():List<Record> {
                return this.result.items.map {
                    Record(it)
                }
            }

        override fun getHitCount():Int
            = size()!!

        /**
         * Reports whether DynamoDB said more pages exist; it says nothing about the items of the
         * current page.
         */
        fun hasNext():Boolean{
            return this.result.lastEvaluatedKey != null
        }

        /**
         * Example: if a page ends with lastEvaluatedKey K, the request is resent starting after K
         * and true is returned; a page without a key makes the next call return false and leaves
         * result unchanged.
         */
        override fun moveNext():Boolean{
            if (!hasNext())
                return false

            request.exclusiveStartKey = this.result.lastEvaluatedKey
            this.result = client.query(request)
            return true
        }

        /**
         * Calls step for every item from the current page through the last page, fetching pages as
         * it goes. Pages already passed by earlier moveNext calls are not revisited.
         */
        fun forAll(step:(record:Record)->Unit){
            do {
                this.result.items?.forEach{
                    step.invoke(Record(it))
                }
            } while (moveNext())
        }

        /**
         * Captures the current page's items when called, so a later moveNext does not change an
         * iterator already handed out; a null item list iterates as empty.
         */
        override operator fun iterator():Iterator<Record>{
            val items = this.result.items?.iterator()
            return object : Iterator<Record> {
                override fun hasNext(): Boolean = items?.hasNext() == true

                override fun next(): Record = Record(items?.next() ?: throw NoSuchElementException())
            }
        }
    }

    /**
     * withIndex, reversed and limit write straight into the request; invoke adds the projection,
     * the key conditions and the filter.
     */
    inner class QueryBuilder(val tableName:String): Indexed<QueryBuilder>, Whereable {

        override val indexConditions = ArrayList<DyCondition>(2)

        override val expressionSet = DyExpressionSet.simple()

        val request = QueryRequest().withTableName(tableName)

        /**
         * When non-null, invoke copies this name to the request. withIndex sets the request
         * directly and does not touch this field.
         */
        var index:String? = null

        val columns = LinkedList<String>()

        fun withIndex(indexName:String):QueryBuilder{
            request.withIndexName(indexName)
            return this
        }

        /**
         * Column names are joined with commas into the projection expression exactly as given, not
         * through aliases.
         */
        fun withColumn(vararg columns:String):QueryBuilder{
            this.columns += columns.toList()
            return this
        }

        fun reversed():QueryBuilder{
            request.withScanIndexForward(false)
            return this
        }

        /**
         * Caps the items DynamoDB evaluates per request, so it limits one page; moveNext and
         * forAll still continue to later pages.
         */
        fun limit(limit:Int):QueryBuilder{
            request.withLimit(limit)
            return this
        }

        /**
         * Key conditions go into the request's KeyConditions map, one entry per attribute, while
         * the Whereable conditions go through filter.
         */
        operator fun invoke():QueryResult{
            request.withTableName(tableName)
            if (columns.isNotEmpty()) {
                request.withProjectionExpression(columns.joinToString(","))
            }
            if (index != null) {
                request.withIndexName(index)
            }
            indexConditions.forEach { cond ->
                request.addKeyConditionsEntry(cond.attribute, cond.condition)
            }
            request.filter(expressionSet)
            try {
                val result = client.query(request)
                return QueryResult(request, result)
            }catch (ex:ResourceNotFoundException){
                throw FatalException("Dynamo Resource Not Found, see table \"$tableName\"")
            }
        }
    }

    /**
     * Same paging model as QueryResult, but further pages are fetched with scan.
     */
    inner class ScanResult(private val request: ScanRequest,
                           private var result: com.amazonaws.services.dynamodbv2.model.ScanResult): Page<Record>, Iterable<Record>{
        fun isEmpty():Boolean = size() == 0

        fun size():Int? = result.count

        override fun getHitCount(): Int
            = size()!!

        fun hasNext():Boolean{
            return this.result.lastEvaluatedKey != null
        }

        /**
         * Overwrites the request's exclusiveStartKey, so building another ScanResult from the same
         * request later would start from that position.
         */
        override fun moveNext():Boolean{
            if (!hasNext())
                return false

            request.exclusiveStartKey = result.lastEvaluatedKey
            this.result = client.scan(request)
            return true
        }

        override fun getList():List<Record>
            = result.items.map {
                Record(it)
            }

        /**
         * Walks every remaining page, applying step to each item on each page.
         */
        fun forAll(step:(record:Record)->Unit){
            do {
                this.result.items?.forEach {
                    step.invoke(Record(it))
                }
            } while (moveNext())
        }

        override operator fun iterator():Iterator<Record>{
            val items = this.result.items?.iterator()
            return object : Iterator<Record> {
                override fun hasNext(): Boolean = items?.hasNext() == true

                override fun next(): Record = Record(items?.next() ?: throw NoSuchElementException())
            }
        }
    }

    /**
     * Reads the whole table page by page; without key conditions, only the optional filter and
     * column projection narrow what is returned.
     */
    inner class ScanBuilder(val tableName:String): Whereable{

        override val expressionSet = DyExpressionSet.simple()

        val request = ScanRequest().withTableName(tableName)

        val columns = LinkedList<String>()

        fun withColumn(vararg columns:String):ScanBuilder{
            this.columns += columns.toList()
            return this
        }

        fun limit(limit:Int):ScanBuilder{
            request.withLimit(limit)
            return this
        }

        /**
         * Unlike QueryBuilder, this does not set the table name again; it relies on the name given
         * when request was created.
         */
        operator fun invoke():ScanResult{
            if (columns.isNotEmpty()) {
                request.withProjectionExpression(columns.joinToString(","))
            }
            request.filter(expressionSet)
            try {
                val result = client.scan(request)
                return ScanResult(request, result)
            }catch (ex:ResourceNotFoundException){
                throw FatalException("Dynamo Resource Not Found, see table \"$tableName\"")
            }
        }
    }

    /**
     * Wraps one item's attribute map. get passes the attribute to toModel even when the key is
     * absent, in which case toModel receives null.
     */
    open class Record(val data:Map<String, AttributeValue>){
        fun get(key:String): SModel{
            return data[key].toModel()
        }

        fun isEmpty():Boolean{
            return this.data.isEmpty()
        }
    }

    /**
     * Single shared empty record that GetBuilder returns when no item matches; isEmpty is true for
     * it.
     */
    object EmptyRecord:Record(mapOf()){}

    /**
     * Gives each builder the same where, whereOr and wrap methods by delegating to the
     * expressionSet the builder provides.
     */
    interface Whereable{
        fun <T> wrap(valueHandler: DyValueHandler<in T, String>): DyExpressionSet<T> {
            return this.expressionSet
                    .wrap(valueHandler)
        }

        fun where(attribute: String): DyExpressionBuilder<String,DyExpressionSet<String>> {
            return this.expressionSet.where(attribute)
        }

        fun whereOr(): DyExpressionSet<String> {
            return this.expressionSet.or()
        }

        val expressionSet:DyExpressionSet<String>
    }

    /**
     * T is the implementing builder itself, as in GetBuilder : Indexed<GetBuilder>, so the
     * unchecked casts of this to T let chained calls keep the concrete builder type.
     */
    interface Indexed<T: Indexed<T>> {
        val indexConditions: MutableList<DyCondition>

        /**
         * hashEq and rangeEq both append an equality condition; their order in the list follows
         * call order and is what the key map or KeyConditions are built from.
         */
        fun hashEq(attribute: String, value: Any):T{
            indexConditions += DyConditionFactory(attribute).eq(value)
            @Suppress("UNCHECKED_CAST")
            return this as T
        }

        fun rangeEq(attribute: String, value: Any):T{
            indexConditions += DyConditionFactory(attribute).eq(value)
            @Suppress("UNCHECKED_CAST")
            return this as T
        }

        /**
         * The returned builder calls back with the finished condition; the callback appends it to
         * indexConditions and hands back the outer builder so the chain can continue.
         */
        fun range(attribute:String):DyConditionBuilder<T>{
            @Suppress("UNCHECKED_CAST")
            val outer = this as T
            return DyConditionBuilder(attribute) { condition: DyCondition ->
                indexConditions += condition
                outer
            }
        }
    }
}
