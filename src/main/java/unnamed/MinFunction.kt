/*
 * A callable reference of arity two that returns the smaller of two numbers, each first converted
 * to Int.
 */
package unnamed

import kotlin.jvm.internal.FunctionReferenceImpl

public class MinFunction(arity: Int, owner: Class<*>, name: String, signature: String, flags: Int) :
   FunctionReferenceImpl(arity, owner, name, signature, flags), Function2<Any?, Any?, Any?>
{
   override fun invoke(p1: Any?, p2: Any?): Any? {
      // toInt truncates, so 2.9 and 3 give 2; an argument that is not a Number throws
      // ClassCastException.
      return Math.min((p1 as Number).toInt(), (p2 as Number).toInt())
   }

   companion object {
      @JvmField
      public val INSTANCE: MinFunction = MinFunction(2, IntMath::class.java, "min", "min(II)I", 1)
   }
}
