package app.res;

/**
 * Every field is public, static and non-final, so none is a compile-time constant. Readers see the
 * current value, and any code can reassign it. Fields without an initializer hold 0.
 */
public final class ResourceIds {
    /**
     * Values repeat across fields (A, A3 and R are all 2), so a value does not identify one field.
     */
    public static int A = 2;
    public static int A0 = 1;
    public static int A1 = 4;
    public static int A2 = 13;
    public static int A3 = 2;
    public static int B = 3;
    public static int B0 = 86;
    public static int B1 = 5;
    public static int C = 4;
    public static int C0 = 116;
    public static int C1 = 6;
    public static int C2;
    public static int D = 5;
    public static int D0 = 117;
    public static int D1 = 7;
    public static int D2 = 1;
    public static int E0 = 118;
    public static int E1 = 8;
    public static int E2 = 2;
    public static int F0 = 119;
    public static int F1 = 9;
    public static int F2 = 3;
    public static int G;
    public static int G0 = 120;
    public static int G1 = 10;
    public static int G2 = 10;
    public static int H = 1;
    public static int H0 = 121;
    public static int H1 = 11;
    public static int H2 = 11;
    public static int I = 2;
    public static int I0 = 122;
    public static int I1 = 12;
    public static int I2 = 12;
    public static int J = 3;
    public static int J0 = 123;
    public static int J1 = 13;
    public static int J2 = 13;
    public static int K = 4;
    public static int K0 = 124;
    public static int K1 = 14;
    public static int K2 = 14;
    public static int L = 5;
    public static int L0 = 125;
    public static int L1 = 15;
    public static int L2 = 15;
    public static int M = 6;
    public static int M0 = 126;
    public static int M1 = 16;
    public static int N = 7;
    public static int N1 = 17;
    public static int N2;
    public static int O0;
    public static int O1 = 18;
    public static int O2 = 2;
    public static int P1 = 19;
    public static int P2 = 3;
    public static int Q = 1;
    public static int Q0;
    public static int Q1 = 20;
    public static int Q2 = 4;
    public static int R = 2;
    public static int R0 = 1;
    public static int R1 = 21;
    public static int R2 = 5;
    public static int S = 3;
    public static int S0 = 2;
    public static int S1 = 22;
    public static int S2 = 6;
    public static int T0 = 3;
    public static int T2 = 7;
    public static int U;
    public static int U1 = 1;
    public static int U2 = 8;
    public static int V = 1;
    public static int V0;
    public static int V1 = 5;
    public static int V2 = 9;
    public static int W = 2;
    public static int W0 = 1;
    public static int W1 = 7;
    public static int W2 = 10;
    public static int X = 3;
    public static int X0 = 2;
    public static int X1 = 8;
    public static int X2 = 11;
    public static int Y0 = 3;
    public static int Y2 = 12;
    public static int Z;
    public static int Z1;
    public static int Z2 = 13;
    public static int a0 = 1;
    public static int a2 = 2;
    public static int a3 = 14;
    public static int b;
    public static int b0 = 2;
    public static int b1;
    public static int b3 = 15;
    public static int c = 1;
    public static int c0 = 3;
    public static int c1 = 1;
    public static int c3 = 16;
    public static int d = 2;
    public static int d0 = 4;
    public static int d1 = 2;
    public static int d2;
    public static int d3 = 17;
    public static int e = 3;
    public static int e0 = 5;
    public static int e1 = 3;
    public static int e2 = 1;
    public static int e3 = 18;
    public static int f = 7;
    public static int f0 = 6;
    public static int f1 = 4;
    public static int f3 = 19;
    public static int g = 9;
    public static int g1 = 5;
    public static int g3 = 20;
    public static int h = 10;
    public static int h0 = 1;
    public static int h1 = 6;
    public static int h2;
    public static int h3 = 21;
    public static int i = 12;
    public static int i0 = 2;
    public static int i1 = 7;
    public static int i2 = 1;
    public static int i3 = 22;
    public static int j = 13;
    public static int j0 = 3;
    public static int j1 = 8;
    public static int j2 = 2;
    public static int j3 = 23;
    public static int k = 14;
    public static int k0 = 4;
    public static int k2 = 3;
    public static int k3 = 24;
    public static int l = 15;
    public static int l0 = 5;
    public static int l2 = 4;
    public static int l3 = 25;
    public static int m = 17;
    public static int m0 = 6;
    public static int m1;
    public static int m3 = 26;
    public static int n = 20;
    public static int n0 = 7;
    public static int n1 = 1;
    public static int n2;
    public static int n3 = 27;
    public static int o = 22;
    public static int o0 = 8;
    public static int o2 = 1;
    public static int o3 = 28;
    public static int p = 25;
    public static int p0 = 9;
    public static int p1;
    public static int p2 = 2;
    public static int p3 = 29;
    public static int q = 26;
    public static int q0 = 10;
    public static int q1 = 1;
    public static int q2 = 3;
    public static int r = 27;
    public static int r0 = 11;
    public static int r1 = 2;
    public static int r2 = 4;
    public static int r3;
    public static int s = 28;
    public static int s0 = 12;
    public static int s1 = 3;
    public static int s2 = 5;
    public static int s3 = 4;
    public static int t0 = 13;
    public static int t1 = 4;
    public static int t2 = 6;
    public static int u;
    public static int u0 = 14;
    public static int u1 = 5;
    public static int u2 = 7;
    public static int u3;
    public static int v0 = 15;
    public static int v2 = 8;
    public static int v3 = 1;
    public static int w;
    public static int w0 = 18;
    public static int w1;
    public static int w2 = 9;
    public static int w3 = 2;
    public static int x0 = 19;
    public static int x1 = 1;
    public static int x2 = 10;
    public static int y1 = 2;
    public static int y2 = 11;
    public static int y3;
    public static int z;
    public static int z0;
    public static int z1 = 3;
    public static int z2 = 12;
    public static int z3 = 1;
    /**
     * Array fields are shared instances. Writing an element changes it for every reader, and
     * assigning the field replaces it for all.
     */
    public static int[] a = {2130968654, 2130968661, 2130968662, 2130968899, 2130968900, 2130968901, 2130968902,
            2130968903, 2130968904, 2130968945, 2130968972, 2130968973, 2130969007, 2130969144, 2130969152, 2130969158,
            2130969159, 2130969163, 2130969181, 2130969206, 2130969332, 2130969464, 2130969519, 2130969538, 2130969539,
            2130969671, 2130969675, 2130969818, 2130969832};
    public static int[] t = {16842931};
    public static int[] v = {16843071};
    /**
     * An empty array, not null, so loops over x run zero times.
     */
    public static int[] x = new int[0];
    public static int[] y = {2130968654, 2130968661, 2130968815, 2130969144, 2130969675, 2130969832};
    public static int[] E = {2130969038, 2130969188};
    public static int[] F = {16842994, 2130968729, 2130968732, 2130969321, 2130969322, 2130969460, 2130969609,
            2130969617};
    /**
     * An empty array, not null, like x.
     */
    public static int[] O = new int[0];
    public static int[] P = {16843033, 2130969640, 2130969815, 2130969816};
    public static int[] T = {16843074, 2130969809, 2130969810, 2130969811};
    public static int[] Y = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static int[] g0 = {16842804, 2130968647, 2130968648, 2130968649, 2130968650, 2130968651, 2130968985,
            2130968986, 2130968987, 2130968988, 2130968990, 2130968991, 2130968992, 2130968993, 2130969011, 2130969073,
            2130969109, 2130969119, 2130969235, 2130969314, 2130969724, 2130969779};
    public static int[] y0 = {16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582,
            2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
            2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601,
            2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610,
            2130968616, 2130968620, 2130968621, 2130968622, 2130968623, 2130968645, 2130968702, 2130968721, 2130968722,
            2130968723, 2130968724, 2130968725, 2130968733, 2130968734, 2130968762, 2130968773, 2130968828, 2130968829,
            2130968830, 2130968832, 2130968833, 2130968834, 2130968835, 2130968860, 2130968862, 2130968883, 2130968914,
            2130968963, 2130968968, 2130968969, 2130968975, 2130968980, 2130968998, 2130968999, 2130969003, 2130969004,
            2130969006, 2130969158, 2130969175, 2130969317, 2130969318, 2130969319, 2130969320, 2130969323, 2130969324,
            2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969494, 2130969495,
            2130969496, 2130969518, 2130969520, 2130969546, 2130969548, 2130969549, 2130969550, 2130969574, 2130969579,
            2130969581, 2130969582, 2130969628, 2130969629, 2130969687, 2130969747, 2130969749, 2130969750, 2130969751,
            2130969753, 2130969754, 2130969755, 2130969756, 2130969767, 2130969768, 2130969835, 2130969836, 2130969838,
            2130969839, 2130969879, 2130969894, 2130969895, 2130969896, 2130969897, 2130969898, 2130969899, 2130969900,
            2130969901, 2130969902, 2130969903};
    public static int[] N0 = {2130968627};
    public static int[] P0 = {16843016, 2130968759, 2130968760, 2130968761};
    public static int[] U0 = {16843015, 2130968726, 2130968735, 2130968736};
    public static int[] Z0 = {2130968640, 2130968641, 2130968682, 2130968827, 2130968989, 2130969126, 2130969627,
            2130969790};
    public static int[] a1 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968973, 2130968978, 2130969397,
            2130969603};
    public static int[] k1 = {16842931, 16842996, 16842997, 16843137};
    public static int[] l1 = {16843436, 16843437};
    public static int[] o1 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static int[] v1 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968629, 2130968898,
            2130969170, 2130969171, 2130969472, 2130969601, 2130969841};
    public static int[] T1 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969535,
            2130969665};
    public static int[] Y1 = {16843126, 16843465, 2130969483};
    public static int[] b2 = {2130969651};
    public static int[] c2 = {2130969485, 2130969492};
    public static int[] f2 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968633,
            2130968634, 2130968646, 2130968653, 2130968663, 2130968808, 2130968888, 2130968955, 2130969128, 2130969143,
            2130969151, 2130969172, 2130969237, 2130969543, 2130969544, 2130969571, 2130969572, 2130969573, 2130969670,
            2130969679, 2130969873, 2130969885};
    public static int[] g2 = {16842930, 16843126, 16843131, 16843362, 2130969519};
    public static int[] m2 = {16843044, 16843045, 16843074, 2130969608, 2130969634, 2130969683, 2130969684, 2130969688,
            2130969801, 2130969802, 2130969803, 2130969846, 2130969858, 2130969859};
    public static int[] B2 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130969109, 2130969119, 2130969724, 2130969779};
    public static int[] M2 = {16842927, 16843072, 2130968727, 2130968816, 2130968817, 2130968899, 2130968900,
            2130968901, 2130968902, 2130968903, 2130968904, 2130969332, 2130969334, 2130969389, 2130969398, 2130969461,
            2130969462, 2130969519, 2130969671, 2130969673, 2130969674, 2130969818, 2130969822, 2130969823, 2130969824,
            2130969825, 2130969826, 2130969827, 2130969829, 2130969830};
    public static int[] q3 = {16842752, 16842970, 2130969487, 2130969490, 2130969789};
    public static int[] t3 = {16842964, 2130968663, 2130968664};
    public static int[] x3 = {16842960, 16842994, 16842995};
}
