/*
 * Builds a fixed set of DataUnit presets once, in a static initializer, by passing groups of five
 * gy2 fields per preset to DataUnit.create together with the shared UnitGroup.data group. Thirty
 * create calls run in sequence. The results of the first fifteen are stored in public static final
 * fields, and the other fifteen are created and dropped. Callers rely only on each field being
 * assigned before class initialization completes.
 */
package unnamed;

/**
 * Declared abstract with only static members, so it cannot be instantiated directly; its fields
 * are read through the class name, and the first such read runs the whole static block below.
 */
public abstract class UnitPresets{
  /**
   * Each of these fifteen constants is a blank final, so the static block must assign every one
   * exactly once; deleting or duplicating an assignment below is a compile error rather than a
   * runtime problem.
   */
  public static final DataUnit BYTE, 
  KILOBYTE, 
  MEGABYTE, 
  GIGABYTE,
  TERABYTE,
  PETABYTE,
  EXABYTE,
  KIBIBYTE,
  MEBIBYTE, 
  GIBIBYTE, 
  TEBIBYTE, 
  PEBIBYTE,
  EXBIBYTE, 
  BIT,
  KILOBIT;

  static{
    // Read once and passed as the first argument of every create call, so all thirty presets share
    // the same group value.
    final var group = UnitGroup.data;
    // Each preset reads five consecutive gy2 fields in the order name, bytes, bits, base,
    // symbol. For example, preset one uses a, b, c, d and e, and preset two uses f, g, h, i and j.
    // The pattern then continues through z, A to Z, a0 to z0, A0 to Z0, a1 to z1 and A1 to T1.
    final var presetOneName = gy2.a;
    final var presetOneSymbol = gy2.e;
    final var presetOneBits = gy2.c;
    final var presetOneBytes = gy2.b;
    // The argument order is bits, symbol, name, base, bytes. This differs from the
    // order the fields are read. Reordering the local declarations changes nothing, but swapping
    // any argument positions does change the call. Every call passes null and 16645977 in the last
    // two positions.
    BYTE = DataUnit.create(group, presetOneBits, presetOneSymbol, presetOneName, gy2.d, presetOneBytes, null, 16645977);

    // Preset two shifts every letter by five: f name, g bytes, h bits, i base, j symbol, giving
    // create(group, h, j, f, i, g, null, 16645977).
    final var presetTwoName = gy2.f;
    final var presetTwoSymbol = gy2.j;
    final var presetTwoBits = gy2.h;
    final var presetTwoBytes = gy2.g;
    KILOBYTE = DataUnit.create(group, presetTwoBits, presetTwoSymbol, presetTwoName, gy2.i, presetTwoBytes, null, 16645977);

    // Worked example for preset three: name k, bytes l, bits m, base n and symbol o become
    // create(group, m, o, k, n, l, null, 16645977), so the fourth argument is always the name
    // field and the sixth the bytes field.
    final var presetThreeName = gy2.k;
    final var presetThreeSymbol = gy2.o;
    final var presetThreeBits = gy2.m;
    final var presetThreeBytes = gy2.l;
    MEGABYTE = DataUnit.create(group, presetThreeBits, presetThreeSymbol, presetThreeName, gy2.n, presetThreeBytes, null, 16645977);

    final var presetFourName = gy2.p;
    final var presetFourSymbol = gy2.t;
    final var presetFourBits = gy2.r;
    final var presetFourBytes = gy2.q;
    GIGABYTE = DataUnit.create(group, presetFourBits, presetFourSymbol, presetFourName, gy2.s, presetFourBytes, null, 16645977);

    final var presetFiveName = gy2.u;
    final var presetFiveSymbol = gy2.y;
    final var presetFiveBits = gy2.w;
    final var presetFiveBytes = gy2.v;
    TERABYTE = DataUnit.create(group, presetFiveBits, presetFiveSymbol, presetFiveName, gy2.x, presetFiveBytes, null, 16645977);

    // Here the field letters pass from lowercase z to uppercase A, so the name comes from z while
    // bytes, bits, base and symbol come from A, B, C and D.
    final var presetSixName = gy2.z;
    final var presetSixSymbol = gy2.D;
    final var presetSixBits = gy2.B;
    final var presetSixBytes = gy2.A;
    PETABYTE = DataUnit.create(group, presetSixBits, presetSixSymbol, presetSixName, gy2.C, presetSixBytes, null, 16645977);

    final var presetSevenName = gy2.E;
    final var presetSevenSymbol = gy2.I;
    final var presetSevenBits = gy2.G;
    final var presetSevenBytes = gy2.F;
    EXABYTE = DataUnit.create(group, presetSevenBits, presetSevenSymbol, presetSevenName, gy2.H, presetSevenBytes, null, 16645977);

    final var presetEightName = gy2.J;
    final var presetEightSymbol = gy2.N;
    final var presetEightBits = gy2.L;
    final var presetEightBytes = gy2.K;
    // Preset eight keeps the same five-letter step: J name, K bytes, L bits, M base, N symbol.
    KIBIBYTE = DataUnit.create(group, presetEightBits, presetEightSymbol, presetEightName, gy2.M, presetEightBytes, null, 16645977);

    final var presetNineName = gy2.O;
    final var presetNineSymbol = gy2.S;
    final var presetNineBits = gy2.Q;
    final var presetNineBytes = gy2.P;
    MEBIBYTE = DataUnit.create(group, presetNineBits, presetNineSymbol, presetNineName, gy2.R, presetNineBytes, null, 16645977);

    final var presetTenName = gy2.T;
    final var presetTenSymbol = gy2.X;
    final var presetTenBits = gy2.V;
    final var presetTenBytes = gy2.U;
    GIBIBYTE = DataUnit.create(group, presetTenBits, presetTenSymbol, presetTenName, gy2.W, presetTenBytes, null, 16645977);

    // The letters move to the 0-suffixed series here: after Y as name and Z as bytes, bits, base
    // and symbol come from a0, b0 and c0.
    final var presetElevenName = gy2.Y;
    final var presetElevenSymbol = gy2.c0;
    final var presetElevenBits = gy2.a0;
    final var presetElevenBytes = gy2.Z;
    TEBIBYTE = DataUnit.create(group, presetElevenBits, presetElevenSymbol, presetElevenName, gy2.b0, presetElevenBytes, null, 16645977);

    final var presetTwelveName = gy2.d0;
    final var presetTwelveSymbol = gy2.h0;
    final var presetTwelveBits = gy2.f0;
    final var presetTwelveBytes = gy2.e0;
    PEBIBYTE = DataUnit.create(group, presetTwelveBits, presetTwelveSymbol, presetTwelveName, gy2.g0, presetTwelveBytes, null, 16645977);

    final var presetThirteenName = gy2.i0;
    final var presetThirteenSymbol = gy2.m0;
    final var presetThirteenBits = gy2.k0;
    final var presetThirteenBytes = gy2.j0;
    EXBIBYTE = DataUnit.create(group, presetThirteenBits, presetThirteenSymbol, presetThirteenName, gy2.l0, presetThirteenBytes, null, 16645977);

    final var presetFourteenName = gy2.n0;
    final var presetFourteenSymbol = gy2.r0;
    final var presetFourteenBits = gy2.p0;
    final var presetFourteenBytes = gy2.o0;
    // The fourteenth kept preset reads n0 to r0, so its bits value passed first is p0 and its
    // bytes value passed sixth is o0.
    BIT = DataUnit.create(group, presetFourteenBits, presetFourteenSymbol, presetFourteenName, gy2.q0, presetFourteenBytes, null, 16645977);

    final var presetFifteenName = gy2.s0;
    final var presetFifteenSymbol = gy2.w0;
    final var presetFifteenBits = gy2.u0;
    final var presetFifteenBytes = gy2.t0;
    // The last result stored in a field; every create call after this one has no field to hold
    // what it returns.
    KILOBIT = DataUnit.create(group, presetFifteenBits, presetFifteenSymbol, presetFifteenName, gy2.v0, presetFifteenBytes, null, 16645977);

    // The remaining presets are built but their results are not kept.
    final var presetSixteenName = gy2.x0;
    // The discarded calls still run inside this static block, so an exception from any of them
    // fails class initialization just as a failure in a kept preset would: Java reports
    // ExceptionInInitializerError on the first access and NoClassDefFoundError on later ones,
    // leaving every field above unreachable.
    final var presetSixteenSymbol = gy2.B0;
    final var presetSixteenBits = gy2.z0;
    final var presetSixteenBytes = gy2.y0;
    DataUnit.create(group, presetSixteenBits, presetSixteenSymbol, presetSixteenName, gy2.A0, presetSixteenBytes, null, 16645977);

    final var presetSeventeenName = gy2.C0;
    final var presetSeventeenSymbol = gy2.G0;
    final var presetSeventeenBits = gy2.E0;
    final var presetSeventeenBytes = gy2.D0;
    DataUnit.create(group, presetSeventeenBits, presetSeventeenSymbol, presetSeventeenName, gy2.F0, presetSeventeenBytes, null, 16645977);

    final var presetEighteenName = gy2.H0;
    final var presetEighteenSymbol = gy2.L0;
    final var presetEighteenBits = gy2.J0;
    final var presetEighteenBytes = gy2.I0;
    DataUnit.create(group, presetEighteenBits, presetEighteenSymbol, presetEighteenName, gy2.K0, presetEighteenBytes, null, 16645977);

    final var presetNineteenName = gy2.M0;
    final var presetNineteenSymbol = gy2.Q0;
    final var presetNineteenBits = gy2.O0;
    final var presetNineteenBytes = gy2.N0;
    DataUnit.create(group, presetNineteenBits, presetNineteenSymbol, presetNineteenName, gy2.P0, presetNineteenBytes, null, 16645977);

    final var presetTwentyName = gy2.R0;
    final var presetTwentySymbol = gy2.V0;
    final var presetTwentyBits = gy2.T0;
    final var presetTwentyBytes = gy2.S0;
    DataUnit.create(group, presetTwentyBits, presetTwentySymbol, presetTwentyName, gy2.U0, presetTwentyBytes, null, 16645977);

    // Preset twenty-one crosses into the 1-suffixed series mid-preset: name W0, bytes X0, bits Y0,
    // base Z0 and symbol a1.
    final var presetTwentyOneName = gy2.W0;
    final var presetTwentyOneSymbol = gy2.a1;
    final var presetTwentyOneBits = gy2.Y0;
    final var presetTwentyOneBytes = gy2.X0;
    DataUnit.create(group, presetTwentyOneBits, presetTwentyOneSymbol, presetTwentyOneName, gy2.Z0, presetTwentyOneBytes, null, 16645977);

    final var presetTwentyTwoName = gy2.b1;
    final var presetTwentyTwoSymbol = gy2.f1;
    final var presetTwentyTwoBits = gy2.d1;
    final var presetTwentyTwoBytes = gy2.c1;
    DataUnit.create(group, presetTwentyTwoBits, presetTwentyTwoSymbol, presetTwentyTwoName, gy2.e1, presetTwentyTwoBytes, null, 16645977);

    final var presetTwentyThreeName = gy2.g1;
    final var presetTwentyThreeSymbol = gy2.k1;
    final var presetTwentyThreeBits = gy2.i1;
    final var presetTwentyThreeBytes = gy2.h1;
    DataUnit.create(group, presetTwentyThreeBits, presetTwentyThreeSymbol, presetTwentyThreeName, gy2.j1, presetTwentyThreeBytes, null, 16645977);

    final var presetTwentyFourName = gy2.l1;
    final var presetTwentyFourSymbol = gy2.p1;
    final var presetTwentyFourBits = gy2.n1;
    final var presetTwentyFourBytes = gy2.m1;
    DataUnit.create(group, presetTwentyFourBits, presetTwentyFourSymbol, presetTwentyFourName, gy2.o1, presetTwentyFourBytes, null, 16645977);

    final var presetTwentyFiveName = gy2.q1;
    final var presetTwentyFiveSymbol = gy2.u1;
    final var presetTwentyFiveBits = gy2.s1;
    final var presetTwentyFiveBytes = gy2.r1;
    DataUnit.create(group, presetTwentyFiveBits, presetTwentyFiveSymbol, presetTwentyFiveName, gy2.t1, presetTwentyFiveBytes, null, 16645977);

    final var presetTwentySixName = gy2.v1;
    final var presetTwentySixSymbol = gy2.z1;
    final var presetTwentySixBits = gy2.x1;
    final var presetTwentySixBytes = gy2.w1;
    DataUnit.create(group, presetTwentySixBits, presetTwentySixSymbol, presetTwentySixName, gy2.y1, presetTwentySixBytes, null, 16645977);

    // Again the case changes between presets: name A1 leads, then B1 for bytes, C1 for bits, D1
    // for base and E1 for symbol.
    final var presetTwentySevenName = gy2.A1;
    final var presetTwentySevenSymbol = gy2.E1;
    final var presetTwentySevenBits = gy2.C1;
    final var presetTwentySevenBytes = gy2.B1;
    DataUnit.create(group, presetTwentySevenBits, presetTwentySevenSymbol, presetTwentySevenName, gy2.D1, presetTwentySevenBytes, null, 16645977);

    final var presetTwentyEightName = gy2.F1;
    final var presetTwentyEightSymbol = gy2.J1;
    final var presetTwentyEightBits = gy2.H1;
    final var presetTwentyEightBytes = gy2.G1;
    DataUnit.create(group, presetTwentyEightBits, presetTwentyEightSymbol, presetTwentyEightName, gy2.I1, presetTwentyEightBytes, null, 16645977);

    final var presetTwentyNineName = gy2.K1;
    final var presetTwentyNineSymbol = gy2.O1;
    final var presetTwentyNineBits = gy2.M1;
    final var presetTwentyNineBytes = gy2.L1;
    DataUnit.create(group, presetTwentyNineBits, presetTwentyNineSymbol, presetTwentyNineName, gy2.N1, presetTwentyNineBytes, null, 16645977);

    // The final preset reads P1 to T1, the last gy2 fields this initializer touches; after this
    // call the static block ends and the class becomes usable.
    final var presetThirtyName = gy2.P1;
    final var presetThirtySymbol = gy2.T1;
    final var presetThirtyBits = gy2.R1;
    final var presetThirtyBytes = gy2.Q1;
    DataUnit.create(group, presetThirtyBits, presetThirtySymbol, presetThirtyName, gy2.S1, presetThirtyBytes, null, 16645977);
  }
}
