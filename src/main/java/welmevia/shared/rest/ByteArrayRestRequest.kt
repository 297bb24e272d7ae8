/*
 * Wraps a RestRequest and delegates everything to it except body access and parameter lookup. The
 * body is held in a byte array, so openInputStream can be called any number of times, and each
 * call returns a fresh stream from the first byte. copy() picks one of two modes. When the content
 * type matches MimeType.APPLICATION_HTML_POST, the parameters are written into an ordered map and
 * the body is left empty. Otherwise the body is read into bytes with IoUtil.toBytes and there is
 * no cache.
 */
package welmevia.shared.rest

import welmevia.shared.collection.SMap
import welmevia.shared.collection.SMaps
import welmevia.shared.io.IoUtil
import welmevia.shared.io.MimeType
import welmevia.shared.transform.TransformException
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

class ByteArrayRestRequest(val request:RestRequest, val bytes:ByteArray,val paramCache: SMap? = null) : RestRequest  by request{





    /**
     * This is true because every stream is built over the same unchanged bytes.
     */
    override fun isRepeatable(): Boolean = true

    override fun openInputStream(): InputStream {
        return ByteArrayInputStream(bytes)
    }

    /**
     * If a param cache is available and holds the parameter, return it from that.
     * Otherwise we will fall back to request.
     */
    override fun getParameter(name:String?):String?{
        return if(paramCache!=null){
            // A null cache lookup falls through to the wrapped request, so a cache never hides a
            // parameter the request can still supply.
            paramCache.get(name,String::class.java) ?: request.getParameter(name)
        }else{
            request.getParameter(name)
        }
    }

    @Throws(TransformException::class)
    override fun writeParameters(map:SMap?){
        if(map==null)return;
        if(paramCache!=null){
            // With a cache present, only its keys are copied and the wrapped request is not
            // consulted; each key is cast to String.
            paramCache.keys.forEach {
                val key = it as String
                map.put(key,paramCache.get(key,String::class.java))
            }
        }else{
            request.writeParameters(map)
        }
    }

    companion object{
        @JvmStatic
        @Throws(TransformException::class, IOException::class)
        fun copy(request:RestRequest):ByteArrayRestRequest{
            if(MimeType.APPLICATION_HTML_POST.isEqual(request.contentType)){
                val params = SMaps.hashOrdered(30)
                request.writeParameters(params)
                // The body stays empty here; reads of parameters are served from params instead.
                return ByteArrayRestRequest(request, byteArrayOf(),params)
            }else{
                return ByteArrayRestRequest(request, IoUtil.toBytes(request))
            }
        }
    }
}
