/*
 * Flattens a paged source into one item stream: next drains the current page's list, skipping
 * empty pages, and returns null once pages run out.
 */
package welmevia.shared.collection

import java.util.Collections

class GeneratorPage<T>(val page: Page<T>) : Generator<T> {
   @Volatile
   var iterator: Iterator<T> = Collections.emptyIterator()

   override fun close() {}

   @Synchronized
   override fun next(): T? {
      while (!iterator.hasNext()) {
         if (!page.moveNext()) {
            return null
         }

         iterator = page.list.iterator()
      }

      return iterator.next()
   }
}
