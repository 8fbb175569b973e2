// Stand-in for the ACProgress library's constants: the spin direction of ACProgressFlower.
package cc.cloudist.acplibrary;

public class ACProgressConstant {
    public static final int DIRECT_CLOCKWISE = 100;
}
