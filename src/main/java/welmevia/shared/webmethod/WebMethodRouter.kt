/*
 * Routes HTTP requests to annotated handler methods and writes their results or errors as JSON.
 * handleRequest turns the remaining URL into a class name, method name and path parameters with
 * WebMethodPathConverter. It then gets a cached WmClassHandler for the class and picks a
 * WmMethodHandler by name and HTTP verb. Auth handlers registered by key validate the call, the
 * WmConverter turns request data into an SMap, and each parameter handler maps that data or the
 * request to one argument. The method then runs on an instance from the class's factory, and every
 * exception is mapped to a status code and a JSON error body. The registration methods fill the
 * handler maps and listener list that each request reads.
 */
package welmevia.shared.webmethod

import welmevia.shared.collection.InterfaceMultiMap
import welmevia.shared.collection.KeyTransformSMap
import welmevia.shared.collection.SMap
import welmevia.shared.collection.extensions.isNotEmpty
import welmevia.shared.collection.extensions.removeLast
import welmevia.shared.http.HttpCodeException
import welmevia.shared.http.HttpStatusCode
import welmevia.shared.jetty.JettyHandler
import welmevia.shared.json.Json
import welmevia.shared.kotlin.extensions.moreOneNotNull
import welmevia.shared.reflect.ReflectUtil
import welmevia.shared.reflect.ext.invokeByName
import welmevia.shared.rest.RequestToken
import welmevia.shared.string.extensions.append
import welmevia.shared.string.extensions.toDebugString
import welmevia.shared.string.extensions.toUpperCaseFirst
import welmevia.shared.string.extensions.splitSimple
import welmevia.shared.transform.transformTo
import welmevia.shared.util.ConstructorFactorySource
import welmevia.shared.util.FactorySource
import welmevia.shared.util.FactorySourceSet
import welmevia.shared.util.FatalException
import welmevia.shared.util.Timing
import welmevia.shared.web.getParameterNamesSet
import welmevia.shared.webmethod.WebMethodRouter.WmClassHandler
import welmevia.shared.webmethod.WebMethodRouter.WmMethodHandler
import welmevia.shared.webmethod.WebMethodRouter.WmMethodParamHandler
import org.apache.log4j.Logger
import org.mortbay.jetty.Request
import org.mortbay.jetty.Response
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.PrintWriter
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Type
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.servlet.http.HttpSession
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.declaredMemberFunctions
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.javaType
import kotlin.reflect.jvm.jvmErasure
import java.nio.charset.Charset

class WebMethodRouter(
    private val devMode: Boolean,
    private val basePath: String,
    baseClassPath: String,
    private val factorySet: FactorySourceSet,
    private val converter: WmConverter
) : JettyHandler {
    /**
     * Keyed by the full resolved class name. WmClassHandler.from throws when no class is found, so
     * nothing is stored and the lookup runs again on the next request for that path.
     */
    val cache = ConcurrentHashMap<String, WmClassHandler>(20)
    val listeners = LinkedList<WmRequestListener>()
    private var pathConverter = WebMethodPathConverter(baseClassPath)

    /**
     * Keyed by exact java Type, so adding a handler for a type already present, including the
     * built-ins below, replaces it.
     */
    private val paramTypeHandlers = HashMap<Type, WmParamTypeHandler>(6)
    private val authHandlers = HashMap<String, WmAuthHandler>(6)
    /**
     * Looked up by the thrown exception at two points in handleRequest, and the handlers found are
     * applied one after another.
     */
    private val exceptionHandlers = InterfaceMultiMap<WmExceptionHandler>()

    /**
     * Names are stored lower-cased to match the lower-cased keys of the params map built in
     * handleRequest.
     */
    private val ignoredParams = HashSet<String>()
    /**
     * One instance per WmResultHandler class, keyed by its qualified name and shared by every
     * method and request that names it.
     */
    private val outputConvertersCache = ConcurrentHashMap<String, WmOutputConverter>(4)

    init {
        // Built-in handlers for parameter types provided by the servlet request/response
        this.addHandler(object : WmParamTypeHandler {
            override val type: Type = HttpServletRequest::class.java
            override fun handleParamType(request: HttpServletRequest, response: HttpServletResponse): Any? = request
        })
        this.addHandler(object : WmParamTypeHandler {
            override val type: Type = HttpServletResponse::class.java
            override fun handleParamType(request: HttpServletRequest, response: HttpServletResponse): Any? = response
        })
        this.addHandler(object : WmParamTypeHandler {
            override val type: Type = HttpSession::class.java
            override fun handleParamType(request: HttpServletRequest, response: HttpServletResponse): Any? =
                request.session
        })
        this.addHandler(object : WmParamTypeHandler {
            // Returns the Timing that handleRequest stores under WM_TIMING_ATTRIBUTE before
            // dispatch, so it is always present by the time arguments are built.
            override val type: Type = Timing::class.java
            override fun handleParamType(request: HttpServletRequest, response: HttpServletResponse): Any? =
                request.getAttribute(WM_TIMING_ATTRIBUTE)
        })
        this.addHandler(object : WmParamTypeHandler {
            override val type: Type = InputStream::class.java
            override fun handleParamType(request: HttpServletRequest, response: HttpServletResponse): Any? =
                request.inputStream
        })
        this.addHandler(object : WmParamTypeHandler {
            override val type: Type = PrintWriter::class.java
            override fun handleParamType(request: HttpServletRequest, response: HttpServletResponse): Any? =
                response.writer
        })
    }

    fun addHandler(paramHandler: WmParamTypeHandler): WebMethodRouter {
        paramTypeHandlers[paramHandler.type] = paramHandler
        return this
    }

    fun addAuthHandler(authKey: String, handler: WmAuthHandler): WebMethodRouter {
        authHandlers[authKey] = handler
        return this
    }

    /**
     * The prerequisite handler is checked before every method's own handler, under the same
     * literal key as WmAuthHandler.PREREQUISITE_KEY.
     */
    fun setPrerequisiteHandler(handler: WmAuthHandler): WebMethodRouter {
        return addAuthHandler("*PREREQUISITE*", handler)
    }

    fun <T : Throwable> addExceptionHandler(
        type: Class<T>,
        handler: WmExceptionHandler
    ): WebMethodRouter {
        exceptionHandlers.set(type, handler)
        return this
    }

    fun addListener(listener: WmRequestListener): WebMethodRouter {
        listeners.add(listener)
        return this
    }

    fun addIgnoredParam(name: String): WebMethodRouter {
        // Lower-cased with the default locale, the same way handleRequest lower-cases parameter
        // keys.
        ignoredParams.add(name.lowercase(Locale.getDefault()))
        return this
    }

    /**
     * handleRequest catches its own exceptions and writes an error response, so the request is
     * marked handled for both success and error responses.
     */
    override fun handleJettyRequest(target: String, request: Request, response: Response) {
        val token = RequestToken.fromRequest(request, basePath)
        handleRequest(token, request, response)
        request.isHandled = true
    }

    fun handleRequest(
        token: RequestToken,
        request: HttpServletRequest,
        response: HttpServletResponse
    ) {
        try {
            // Listeners run before path resolution; an exception from one skips the method and
            // becomes an error response, and afterRequest is called only on the success path.
            listeners.forEach { it.beforeRequest(request, response) }

            val resolvedPath = pathConverter.resolvePath(token.remaining)

            val timing = Timing()
            // Stored before any parameter handler runs, so a Timing parameter and the dev-mode
            // header both see this instance.
            request.setAttribute(WM_TIMING_ATTRIBUTE, timing)

            //Add path parameters to request
            resolvedPath.parameters.forEach { name, value ->
                request.setAttribute(name, value)
            }

            //Dispatch
            if (resolvedPath.methodName.isEmpty())
                // NullPointerException is not listed in the status mapping below, so this ends as
                // 500 "Server Error".
                throw NullPointerException("Empty method name for ${resolvedPath.className}")
            // The first request for a class builds its handler, which loads the class, collects
            // its @WmAuth methods and finds a factory; an unknown class throws a 404
            // HttpCodeException.
            val classHandler = cache.getOrPut(resolvedPath.className) {
                WmClassHandler
                    .from(factorySet, paramTypeHandlers, resolvedPath)
            }
            // "help" in any case returns the class's method list at once, before method lookup,
            // auth checks and afterRequest listeners.
            if (resolvedPath.methodName.lowercase(Locale.getDefault()) == "help") {
                val help = classHandler.toHelp()
                response.writer.write(help)
                response.setStatus(HttpServletResponse.SC_OK)
                return
            }
            var method: WmMethodHandler
            try {
                // Failures here are passed through the exception handlers too, and the final
                // exception goes to the outer catch.
                method = classHandler.toMethod(resolvedPath.methodName, request)
            } catch (ex: Exception) {
                var endEx: Exception = ex
                // Each handler receives the exception returned by the one before it; with no
                // handlers the original exception is rethrown.
                for (handler in exceptionHandlers.get(ex)) endEx =
                    handler.handleException(request, response, resolvedPath, endEx)
                throw endEx
            }

            //Validate if request has permission to call this method or throws
            authHandlers["*PREREQUISITE*"]?.validate(request)
            // The method's auth handler returns the actor, which is stored as WmAuthActor for
            // ByAuthActor or removed when null so an earlier value does not leak in. The let block
            // always yields Unit, so the throw happens only when no handler is registered under
            // the method's key.
            authHandlers[method.authHandlerKey]
                ?.let {
                    val actor = it.validate(request)
                    if (actor != null)
                        request.setAttribute("WmAuthActor", actor)
                    else
                        request.removeAttribute("WmAuthActor")
                }
                ?: throw WmEndpointException(
                    StringBuffer().append("@").append(WmAuth::class.simpleName).append("(")
                        .append(method.authHandlerKey)
                        .append(") not found, see ").append(method.method).toString()
                )

            log.info("Handling request via: $method")

            val requestParameterNames = request.getParameterNamesSet()
            // A POST with no query and body {"id":1} takes the body branch. ?args={"id":1} parses
            // that one value as the input text. ?id=1&name=x reads the parameters themselves.
            val inputParams = when {
                requestParameterNames.isEmpty() -> {
                    // readToString joins the body's lines without line breaks before the converter
                    // parses it.
                    val inputStream: InputStream = request.getInputStream()
                    converter.toSMap(inputStream.readToString())
                }
                requestParameterNames.size == 1
                        && requestParameterNames.contains("args") -> {
                    val argsData = request.getParameter("args")
                    converter.toSMap(argsData)
                }
                else -> {
                    converter.toSMap(request)
                }
            }

            // Keys are lower-cased with the default locale, the same form ignoredParams uses.
            val params = KeyTransformSMap(inputParams, true, { key: String? -> key?.lowercase(Locale.getDefault()) })

            var result: Any? = null

            try {
                val args = method.toArgs(request, response, params)
                // Touch ignored params so they are not reported as unexpected
                for (name in ignoredParams)
                    params.getRaw(name)
                // params is checked only after every parameter handler and ignored name has read
                // from it. Keys still counted here are reported: a method reading only id, called
                // with id and debug, fails with Unexpected Parameters ["debug"].
                if (!method.allowsExtra && params.isNotEmpty()) {
                    throw WmInvalidParametersException(
                        "Unexpected Parameters [\""
                                + params.keys.joinToString("\",\"") +
                                "\"]"
                    )
                }
                // The opened source is closed by use after the call, whether invoke returns or
                // throws; the text passed names the router and the method.
                classHandler.factory.open(
                    StringBuffer()
                        .append(this::class.java.simpleName)
                        .append(".invoke(")
                        .append(method)
                        .append(")")
                        .toString()
                ).use {
                    // Instance creation failures become IllegalStateException, which the outer
                    // catch maps to 500.
                    val instance = try {
                        it.instance
                    } catch (ex: Exception) {
                        throw IllegalStateException(
                            "Error {new ${classHandler.type.simpleName}}",
                            ex
                        )
                    }
                    // Arguments are passed by parameter through invokeByName. An
                    // InvocationTargetException raised here is unwrapped in the outer catch before
                    // the status is chosen.
                    result = method.invoke(instance, args)

                    //Add headers AFTER result is obtained
                    if (devMode) {
                        // Written inside the use block, after the result, so the recorded times
                        // cover the invocation.
                        timing.addHeader(resolvedPath, response)
                    }

                }
            } catch (ex: Exception) {
                var endEx: Exception = ex
                for (handler in exceptionHandlers.get(ex)) endEx =
                    handler.handleException(request, response, resolvedPath, endEx)
                throw endEx
            }

            // Void or Unit results get a fixed ok body; a null result from a non-void method
            // writes no body at all.
            if (ReflectUtil.isVoid(method.returnType) || result is Unit) {
                response.writer.write("{\"status\":\"ok\"}")
            } else if (result != null) {
                // A method's @WmResultHandler takes precedence over one on its class.
                val converterAnn = method.method.annotations.filterIsInstance<WmResultHandler>()
                    .firstOrNull() ?: classHandler.type.getAnnotation(WmResultHandler::class.java)
                val strResult = if (converterAnn != null) {
                    val converterName = converterAnn.value.qualifiedName!!
                    val outputConverter = outputConvertersCache.getOrPut(converterName) {
                        // The first public constructor is used: with no parameters it is called
                        // bare, otherwise it receives this router's converter, as
                        // EnhancingTransformConverter subclasses need.
                        val constructor = converterAnn.value.java.constructors.first()
                        val obj =
                            if (constructor.parameterCount == 0) ReflectUtil.newInstance(constructor)
                            else ReflectUtil.newInstance(constructor, converter)
                        (obj as WmOutputConverter?)!!
                    }
                    // The !! is needed because result is a var assigned inside the use lambda,
                    // which blocks smart casts; the enclosing branch already ensures it is
                    // non-null.
                    outputConverter.toOutput(result!!)
                } else {
                    converter.toOutput(result!!)
                }
                response.writer.write(strResult)

            }

            // afterRequest runs after the body is written, and the 200 status is set last.
            listeners.forEach { it.afterRequest(request, response) }
            response.setStatus(HttpServletResponse.SC_OK)
        } catch (exs: Exception) {
            // Reflection wraps exceptions thrown by the method in InvocationTargetException, so
            // the target exception decides the status.
            val ex: Throwable = if (exs is InvocationTargetException) exs.targetException else exs
            // WmException and HttpCodeException carry their own status and message. Security and
            // access errors map to 403, bad arguments and early end of input to 400, and state
            // errors to 500. A NullPointerException falls to the final else and gets 500.
            val (statusCode: Int, errorMessageToClient: String?) = when (ex) {
                is WmException -> ex.httpStatusCode to ex.message
                is HttpCodeException -> ex.statusCode to ex.messageDetail
                is SecurityException,
                is IllegalAccessException -> HttpServletResponse.SC_FORBIDDEN to "Unauthorized"
                is IllegalArgumentException,
                is EOFException -> HttpServletResponse.SC_BAD_REQUEST to "Bad Request"
                is IllegalStateException -> HttpServletResponse.SC_INTERNAL_SERVER_ERROR to "Server Error"
                else -> when {
                    // Matched by class-name text, so any class whose name contains
                    // ClientAbortException, in any package, maps to 410.
                    ex.javaClass.toString().contains("ClientAbortException") -> HttpServletResponse.SC_GONE to "Client Abort"
                    ex is IOException ||
                    ex is InstantiationException -> HttpServletResponse.SC_SERVICE_UNAVAILABLE to "Server Error"
                    else -> HttpServletResponse.SC_INTERNAL_SERVER_ERROR to "Server Error"
                }
            }

            //Print error for server errors (500 codes) or if info logging is enabled
            if (HttpStatusCode.isServerError(statusCode) || log.isInfoEnabled) {
                // Server errors are always logged with their stack trace; other errors are logged
                // with it only when info logging is on.
                log.warn("Request(${request.requestURI}) ${ex.javaClass}", ex)
            }

            response.setStatus(statusCode)
            // The body has the form {"code":404,"message":"Unknown Class: ..."}, and message may
            // be null for exceptions without one.
            val errorResponseObject = mapOf(
                "code" to statusCode,
                "message" to errorMessageToClient
            )
            response.writer?.write(Json.serialize(errorResponseObject))
            if (log.isInfoEnabled) {
                log.info("${ex.javaClass.simpleName}: ${ex.message}")
            }
        }
    }

    /**
     * Splits a request path into class name, method name and name(value) path parameters, placing
     * the class under baseClassPath.
     */
    class WebMethodPathConverter(private val baseClassPath: String) {
        companion object {
            /**
             * Group 1 takes every character from where the search starts up to "(", and group 2
             * takes the text inside the parentheses; the trailing slash is required.
             */
            val URL_PARAM_PATTERN = Pattern.compile("([^(]+)\\(([^)]+)\\)/")
            val SEPARATOR_PATTERN = Pattern.compile("[/.]")
        }

        fun resolvePath(requestPath: String): WebMethodResolvedPath {
            val urlParams = TreeMap<String, String>()
            val pattern = URL_PARAM_PATTERN
            val matcher = pattern.matcher(requestPath)
            var lastPos = 0
            val result = StringBuilder()
            // Each match is cut out of the path and its pair stored, so user(42)/orders/list gives
            // {user=42} and the cleaned path orders/list.
            while (matcher.find(lastPos)) {
                val start = matcher.start()
                result.append(requestPath.substring(lastPos, start))
                val groups = (0..matcher.groupCount()).map { matcher.group(it)!! }.toTypedArray()
                // A repeated parameter name keeps the last value found.
                urlParams[groups[1]] = groups[2]
                lastPos = matcher.end()
            }
            result.append(requestPath.substring(lastPos))
            val cleanedPath = result.toString()
            // Both "/" and "." separate segments and blank segments are dropped, so orders.list
            // and /orders//list both give [orders, list].
            val parts = cleanedPath.split(SEPARATOR_PATTERN).filter { it.isNotBlank() }.toMutableList()

            // The last segment is the method and the one before it the class; any earlier segments
            // become package parts.
            val methodname = parts.removeLast()
            val classname = parts.removeLast()

            // Joins baseClassPath, the package parts and the class segment with its first letter
            // upper-cased, through the append extension with "." as separator.
            val classnameFull =
                baseClassPath.append(".", parts.joinToString(".").append(".", classname.toUpperCaseFirst()))

            return WebMethodResolvedPath(classnameFull, methodname, urlParams)
        }
    }

    /**
     * Per-class routing data: the loaded type, its endpoint methods keyed by lower-cased name, and
     * the factory that supplies instances.
     */
    class WmClassHandler(
        val type: Class<*>,
        val methodMap: Map<String, WmMethodHandler>,
        val factory: FactorySource<*>
    ) {
        companion object {
            fun from(
                factorySet: FactorySourceSet,
                typeHandlers: Map<Type, WmParamTypeHandler>,
                resolvedPath: WebMethodResolvedPath
            ): WmClassHandler {
                // Candidates in order: the name itself, the name with Wm appended, and the same
                // two inside a package named after the class.
                val discoveryOrder = listOf(
                    resolvedPath.className,
                    "${resolvedPath.className}Wm",
                    "${resolvedPath.classAsPackageName}.${resolvedPath.classSimpleName}",
                    "${resolvedPath.classAsPackageName}.${resolvedPath.classSimpleName}Wm",
                )
                // The first candidate that loads and carries @WmClass wins. Only
                // ClassNotFoundException is skipped, and Class.forName also initializes each class
                // it loads.
                val handlerClass = discoveryOrder.firstNotNullOfOrNull { className: String ->
                    try {
                        Class.forName(className).kotlin.takeIf {
                            it.annotations.filterIsInstance<WmClass>().firstOrNull() != null
                        }
                    } catch (ex: ClassNotFoundException) {
                        null
                    }
                }

                if (handlerClass != null) {
                    val javaHandlerClass = handlerClass.java
                    // declaredMemberFunctions leaves out inherited functions, so only @WmAuth
                    // functions declared on the class itself become endpoints.
                    val allMethods = handlerClass.declaredMemberFunctions
                        .filter {
                            it.annotations.filterIsInstance<WmAuth>()
                                .firstOrNull() != null
                        }
                    val methodHandlers = allMethods.map {
                        WmMethodHandler.from(typeHandlers, it)
                    }

                    // A factory from factorySet wins; otherwise the public no-argument constructor
                    // is used, and without one the class cannot be routed.
                    val factory = factorySet.getFactorySource(javaHandlerClass)
                        ?: try {
                            val constructor = javaHandlerClass.getConstructor()
                            ConstructorFactorySource(constructor)
                        } catch (ex: Exception) {
                            throw IllegalStateException(
                                StringBuffer()
                                    .append("Unabled to get factory for <")
                                    .append(handlerClass.simpleName)
                                    .append(">")
                                    .toString(), ex
                            )
                        }

                    if (factory == null)
                        throw IllegalStateException(
                            StringBuffer()
                                .append("Unabled to get factory for <")
                                .append(handlerClass.simpleName)
                                .append(">")
                                .toString()
                        )

                    //Validate method-name duplicates
                    val methodMap = HashMap<String, WmMethodHandler>(methodHandlers.size)
                    for (method in methodHandlers) {
                        // Names are compared lower-cased, so getName and getname, or two overloads
                        // of one name, stop the class from loading.
                        val methodName = method.method.name.lowercase(Locale.getDefault())
                        val last = methodMap.put(methodName, method)
                        if (last != null)
                            throw IllegalStateException(
                                StringBuffer()
                                    .append("Too many methods with same name \"")
                                    .append(methodName)
                                    .append("\" in class <")
                                    .append(handlerClass)
                                    .append(">")
                                    .toString()
                            )
                    }

                    return WmClassHandler(
                        javaHandlerClass,
                        methodMap,
                        factory
                    )
                } else {
                    // No candidate class with @WmClass leads to a 404 for the request.
                    throw HttpCodeException(
                        HttpServletResponse.SC_NOT_FOUND,
                        "Unknown Class: $resolvedPath"
                    )
                }
            }
        }

        /**
         * Looks up the exact lower-cased name first, then a verb prefix: GET .../profile/name
         * tries "name" and then "getname", while POST tries "setname".
         */
        fun toMethod(methodName: String, request: HttpServletRequest): WmMethodHandler {
            val lookupName = methodName.lowercase(Locale.getDefault())
            val method: WmMethodHandler? = methodMap[lookupName]
                ?: when (request.method) {
                    "GET", "HEAD" -> methodMap["${"get"}${lookupName}"]
                    "PUT", "POST", "DELETE" -> methodMap["${"set"}${lookupName}"]
                    else -> null
                }
            return method ?: throw WmNonExistentEndpointException(
                "Unknown Method: ${methodName.lowercase(Locale.getDefault())}"
            )
        }

        fun toHelp(): String {
            val header = "Methods for <${type.simpleName}>\n"
            // One line per method in HashMap order, so the listing order is not fixed.
            val methods = methodMap.values.map { it.toHelp() }.joinToString("\n")
            return header + methods
        }
    }

    /**
     * One endpoint: the function, one argument handler per value parameter, whether leftover input
     * is allowed, and the auth key its handler is registered under.
     */
    class WmMethodHandler(
        val method: KFunction<*>,
        val paramHandlers: List<WmMethodParamHandler>,
        val allowsExtra: Boolean = false,
        val authHandlerKey: String
    ) {
        val instanceParam: KParameter = method.instanceParameter!!

        companion object {
            fun from(
                typeHandlers: Map<Type, WmParamTypeHandler>,
                method: KFunction<*>
            ): WmMethodHandler {
                // The auth key is mandatory; the router uses it to find the WmAuthHandler for each
                // call.
                val authHandlerKey = method.annotations
                    .filterIsInstance<WmAuth>()
                    .firstOrNull()
                    ?.value ?: throw FatalException("$method is missing required @WmAuth annotation")
                val wmParamsAnn = method.annotations
                    .filterIsInstance<WmParams>()
                    .firstOrNull()
                val wmAllowExtraParams = method.annotations
                    .filterIsInstance<WmAllowExtraParams>()
                    .firstOrNull()

                // Names listed in @WmParams are taken in order by parameters without a direct annotation
                val names = LinkedList<String>(
                    wmParamsAnn?.value?.splitSimple(",") ?: listOf()
                )
                // Each value parameter gets exactly one handler, built in declaration order so
                // names from @WmParams are handed out left to right.
                val paramHandlers = method.valueParameters.map { parameter: KParameter ->
                    val wmParamAnn = parameter.annotations
                        .filterIsInstance<WmParam>()
                        .firstOrNull()
                    val wmPathParamAnn = parameter.annotations
                        .filterIsInstance<WmPathParam>()
                        .firstOrNull()
                    val wmAuthActorAnn = parameter.annotations
                        .filterIsInstance<WmAuthActor>()
                        .firstOrNull()
                    // A parameter may carry at most one of @WmAuthActor, @WmParam and
                    // @WmPathParam.
                    if (moreOneNotNull(wmParamAnn, wmPathParamAnn, wmAuthActorAnn)) {
                        throw IllegalStateException(
                            StringBuffer()
                                .append(method)
                                .append(" conflict only one @${WmAuthActor::class.simpleName} | @${WmParam::class.simpleName} | @${WmPathParam::class.simpleName}")
                                .toString()
                        )
                    }
                    // Checked per parameter, so @WmParam is refused only while @WmParams names are
                    // still unassigned.
                    if (names.isNotEmpty() && wmParamAnn != null) {
                        throw IllegalStateException(
                            StringBuffer()
                                .append(method)
                                .append(" conflict either @${WmParams::class.simpleName} with no names or @${WmParam::class.simpleName}")
                                .toString()
                        )
                    }
                    when {
                        // Direct annotations come first; after them a registered type handler is
                        // used, and only then the next @WmParams name. With @WmParams("id,name")
                        // on f(req: HttpServletRequest, id: Int, name: String), req is filled by
                        // type, id from "id" and name from "name".
                        wmAuthActorAnn != null -> WmMethodParamHandler.ByAuthActor(parameter)
                        wmParamAnn != null -> WmMethodParamHandler.ByName(parameter, wmParamAnn.value)
                        wmPathParamAnn != null -> WmMethodParamHandler.ByPathParam(parameter, wmPathParamAnn.value)
                        else -> {
                            typeHandlers[parameter.type.javaType]?.let { WmMethodParamHandler.ByType(parameter, it) }
                                ?: if (names.isEmpty()) throw FatalException("@WmParam, or other annotation missing for: $parameter")
                                else WmMethodParamHandler.ByName(parameter, names.pop())
                        }
                    }
                }
                //WmParams can be bypassed with WmAllowExtraParams
                return WmMethodHandler(
                    method,
                    paramHandlers,
                    wmParamsAnn?.allowExtra == true || wmAllowExtraParams != null,
                    authHandlerKey
                )
            }
        }

        /**
         * Uses the Java class when the Kotlin type maps to one, and the erasure for generic types,
         * e.g. List for List<String>.
         */
        val returnType: Class<*> get() = (method.returnType.javaType as? Class<*>) ?: method.returnType.jvmErasure.java

        override fun toString(): String {
            return method.toString()
        }

        fun toArgs(
            request: HttpServletRequest,
            response: HttpServletResponse,
            params: SMap
        ): Map<KParameter, Any?> {
            // Handlers that return null are dropped, so an optional parameter with no input is
            // left out of the map.
            return paramHandlers
                .mapNotNull { it.toArg(request, response, params) }
                .associate { it.first to it.second }
        }

        fun invoke(
            instance: Any,
            args: Map<KParameter, Any?>
        ): Any? {
            return method.invokeByName(instance, args)
        }


        fun toHelp(): String {
            // Gives name, the raw @WmParams text in parentheses, then the @WmHelp text, e.g.
            // find(id,name) followed by the help line.
            return StringBuffer().append(method.name).append("(")
                .append(method.annotations.filterIsInstance<WmParams>().firstOrNull()?.value ?: "")
                .append(") ").append(
                    method.annotations.filterIsInstance<WmHelp>().firstOrNull()?.value ?: ""
                ).toString()
        }
    }

    /**
     * Turns one Kotlin parameter into its argument pair, or null to leave it out.
     */
    sealed class WmMethodParamHandler {

        abstract fun toArg(
            request: HttpServletRequest,
            response: HttpServletResponse,
            params: SMap
        ): Pair<KParameter, Any?>?

        class ByAuthActor(val param: KParameter) : WmMethodParamHandler() {
            override fun toArg(
                request: HttpServletRequest,
                response: HttpServletResponse,
                params: SMap
            ): Pair<KParameter, Any?>? {
                // Reads the actor stored by the auth step in handleRequest, or null if the auth
                // handler returned none.
                return param to request.getAttribute("WmAuthActor")
            }
        }

        class ByName(val param: KParameter, val name: String) : WmMethodParamHandler() {
            /**
             * Conversion targets the erased class, so type arguments of generic parameters are not
             * used.
             */
            val javaType: Class<out Any> = param.type.jvmErasure.java

            override fun toArg(
                request: HttpServletRequest,
                response: HttpServletResponse,
                params: SMap
            ): Pair<KParameter, Any?>? {
                try {
                    //Allow optional parameters
                    if (param.isOptional && !params.hasKey(name)) {
                        return null
                    }

                    return param to (params.get(name, javaType))
                } catch (ex: Exception) {
                    // Any conversion failure becomes 400, with the parameter name, its raw value
                    // and the expected type in the message.
                    val raw = params.getRaw(name)
                    throw HttpCodeException(
                        HttpServletResponse.SC_BAD_REQUEST,
                        "\"$name\"=${
                            raw.toDebugString()
                        } expected <${param.type}>\n  ${ex.message}",
                        ex
                    )
                }
            }
        }

        class ByType(val param: KParameter, val inner: WmParamTypeHandler) :
            WmMethodParamHandler() {
            override fun toArg(
                request: HttpServletRequest,
                response: HttpServletResponse,
                params: SMap
            ): Pair<KParameter, Any?>? {
                return param to inner.handleParamType(request, response)
            }
        }

        class ByPathParam(val param: KParameter, val name: String) :
            WmMethodParamHandler() {
            /**
             * Path parameters are request attributes that handleRequest copied from the
             * name(value) URL segments.
             */
            val javaType: Class<out Any> = param.type.jvmErasure.java

            override fun toArg(
                request: HttpServletRequest,
                response: HttpServletResponse,
                params: SMap
            ): Pair<KParameter, Any?>? {
                try {
                    //Allow optional parameters
                    if (param.isOptional && request.getAttribute(name) == null) {
                        return null
                    }

                    return param to (request.getAttribute(name).transformTo(javaType))
                } catch (ex: Exception) {
                    val raw = request.getAttribute(name)
                    throw HttpCodeException(
                        HttpServletResponse.SC_BAD_REQUEST,
                        "\"$name\"=${
                            raw.toDebugString()
                        } expected <${param.type}>\n  ${ex.message}",
                        ex
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Request attribute name under which each request's Timing is stored.
         */
        const val WM_TIMING_ATTRIBUTE = "wm-timing"

        private val log = Logger.getLogger(WebMethodRouter::class.java)
        fun getLog(): Logger = log
    }
}

/**
 * forEachLine drops line terminators, so a body "{\n\"a\":1\n}" reads as {"a":1}.
 */
fun InputStream.readToString(encoding: String = "UTF-8", expectSize: Int = 1024): String {
    val builder = StringBuilder(expectSize)
    this.reader(Charset.forName(encoding)).forEachLine { builder.append(it) }
    return builder.toString()
}

fun Timing.addHeader(path: WebMethodResolvedPath, response: HttpServletResponse) {
    val total = "total;dur=$lifetime"
    // With times [(db, 12)] and lifetime 30 the header is "db;dur=12, total;dur=30"; with no times
    // it is just "total;dur=30".
    val times = times().joinToString { "${it.first};dur=${it.second}" }

    response.addHeader(
            "Server-Timing",
            if (times.isBlank()) {
                total
            } else {
                "$times, $total"
            }
    )
}
