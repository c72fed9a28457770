/*
 * Defines units of data amounts and the families that list them. A unit can only come from
 * DataUnit.create, which builds it and appends it to its group, so a group's list always holds
 * every unit built for it, in the order built. Building the same unit twice lists it twice, since
 * nothing checks for duplicates. The constants in gy2 give five values per unit. Note that create
 * takes its arguments in a different order from the constructor: bits come second and bytes sixth,
 * so mapping a gy2 row onto create needs care.
 */
package unnamed

/**
 * A unit of data amounts: its [name] and [symbol], its size in [bytes] and in [bits], the [base]
 * between it and the next unit of its family (1000 for decimal units, 1024 for binary ones), an
 * optional [alias] and the option [flags] it was built with. It belongs to [group].
 */
class DataUnit private constructor(
    @JvmField val group: UnitGroup,
    @JvmField val name: String,
    @JvmField val symbol: String,
    @JvmField val bytes: Double,
    @JvmField val bits: Double,
    @JvmField val base: Int,
    @JvmField val alias: String?,
    @JvmField val flags: Int
) {
    /**
     * For example, the kilobyte row gives "kilobyte (kB)".
     */
    override fun toString(): String = "$name ($symbol)"

    companion object {
        /** Builds a unit and adds it to [group]. */
        @JvmStatic
        fun create(
            group: UnitGroup,
            bits: Double,
            symbol: String,
            name: String,
            base: Int,
            bytes: Double,
            alias: String?,
            flags: Int
        ): DataUnit {
            // The constructor is private, so this factory is the only place a unit is made, and
            // registration cannot be skipped.
            val unit = DataUnit(group, name, symbol, bytes, bits, base, alias, flags)
            // add is internal, so only code in this module can append to a group.
            group.add(unit)
            return unit
        }
    }
}

/** A family of units: every unit built for it, in the order built. */
class UnitGroup {
    private val all = ArrayList<DataUnit>()

    /**
     * Returns the backing list itself, typed read-only, so a reader sees units added after it took
     * the reference.
     */
    val units: List<DataUnit> get() = all

    internal fun add(unit: DataUnit) {
        all.add(unit)
    }

    companion object {
        /** The data units. */
        @JvmField
        val data = UnitGroup()
    }
}

/**
 * The data units, five values each: name, size in bytes, size in bits, base, symbol. Decimal and
 * binary byte units first, then bits, then the largest byte units.
 */
object gy2 {
    /**
     * Each line is one unit, and for byte units the bits equal the bytes times 8: a kilobyte is
     * 1.0E3 bytes and 8000.0 bits. Decimal units step by a base of 1000.
     */
    const val a = "byte"; const val b = 1.0; const val c = 8.0; const val d = 1000; const val e = "B"
    const val f = "kilobyte"; const val g = 1.0E3; const val h = 8000.0; const val i = 1000; const val j = "kB"
    const val k = "megabyte"; const val l = 1.0E6; const val m = 8000000.0; const val n = 1000; const val o = "MB"
    const val p = "gigabyte"; const val q = 1.0E9; const val r = 8000000000.0; const val s = 1000; const val t = "GB"
    const val u = "terabyte"; const val v = 1.0E12; const val w = 8000000000000.0; const val x = 1000; const val y = "TB"
    const val z = "petabyte"; const val A = 1.0E15; const val B = 8000000000000000.0; const val C = 1000; const val D = "PB"
    const val E = "exabyte"; const val F = 1.0E18; const val G = 8e+18; const val H = 1000; const val I = "EB"
    /**
     * Binary byte units step by 1024: a kibibyte is 1024.0 bytes and 8192.0 bits, and a mebibyte
     * is 1024 times that, 1048576.0.
     */
    const val J = "kibibyte"; const val K = 1024.0; const val L = 8192.0; const val M = 1024; const val N = "KiB"
    const val O = "mebibyte"; const val P = 1048576.0; const val Q = 8388608.0; const val R = 1024; const val S = "MiB"
    const val T = "gibibyte"; const val U = 1073741824.0; const val V = 8589934592.0; const val W = 1024; const val X = "GiB"
    const val Y = "tebibyte"; const val Z = 1099511627776.0; const val a0 = 8796093022208.0; const val b0 = 1024; const val c0 = "TiB"
    const val d0 = "pebibyte"; const val e0 = 1125899906842624.0; const val f0 = 9007199254740992.0; const val g0 = 1024; const val h0 = "PiB"
    const val i0 = "exbibyte"; const val j0 = 1152921504606846976.0; const val k0 = 9.223372036854776e+18; const val l0 = 1024; const val m0 = "EiB"
    /**
     * For bit units the byte size is the bit size divided by 8: a bit is 0.125 bytes, and a
     * kilobit is 1000.0 bits, or 125.0 bytes.
     */
    const val n0 = "bit"; const val o0 = 0.125; const val p0 = 1.0; const val q0 = 1000; const val r0 = "bit"
    const val s0 = "kilobit"; const val t0 = 125.0; const val u0 = 1000.0; const val v0 = 1000; const val w0 = "kbit"
    const val x0 = "megabit"; const val y0 = 1.25E5; const val z0 = 1000000.0; const val A0 = 1000; const val B0 = "Mbit"
    const val C0 = "gigabit"; const val D0 = 1.25E8; const val E0 = 1000000000.0; const val F0 = 1000; const val G0 = "Gbit"
    const val H0 = "terabit"; const val I0 = 1.25E11; const val J0 = 1000000000000.0; const val K0 = 1000; const val L0 = "Tbit"
    const val M0 = "petabit"; const val N0 = 1.25E14; const val O0 = 1000000000000000.0; const val P0 = 1000; const val Q0 = "Pbit"
    const val R0 = "exabit"; const val S0 = 1.25E17; const val T0 = 1e+18; const val U0 = 1000; const val V0 = "Ebit"
    const val W0 = "kibibit"; const val X0 = 128.0; const val Y0 = 1024.0; const val Z0 = 1024; const val a1 = "Kibit"
    const val b1 = "mebibit"; const val c1 = 131072.0; const val d1 = 1048576.0; const val e1 = 1024; const val f1 = "Mibit"
    const val g1 = "gibibit"; const val h1 = 134217728.0; const val i1 = 1073741824.0; const val j1 = 1024; const val k1 = "Gibit"
    const val l1 = "tebibit"; const val m1 = 137438953472.0; const val n1 = 1099511627776.0; const val o1 = 1024; const val p1 = "Tibit"
    const val q1 = "pebibit"; const val r1 = 140737488355328.0; const val s1 = 1125899906842624.0; const val t1 = 1024; const val u1 = "Pibit"
    const val v1 = "exbibit"; const val w1 = 144115188075855872.0; const val x1 = 1.152921504606847e+18; const val y1 = 1024; const val z1 = "Eibit"
    /**
     * The largest byte units come after the bit units, not with the other byte units, so anything
     * relying on the order of units must allow for this.
     */
    const val A1 = "zettabyte"; const val B1 = 1.0E21; const val C1 = 8e+21; const val D1 = 1000; const val E1 = "ZB"
    const val F1 = "yottabyte"; const val G1 = 1.0E24; const val H1 = 8e+24; const val I1 = 1000; const val J1 = "YB"
    const val K1 = "zebibyte"; const val L1 = 1180591620717411303424.0; const val M1 = 9.44473296573929e+21; const val N1 = 1024; const val O1 = "ZiB"
    const val P1 = "yobibyte"; const val Q1 = 1208925819614629174706176.0; const val R1 = 9.671406556917033e+24; const val S1 = 1024; const val T1 = "YiB"
}
