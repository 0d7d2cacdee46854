/*
 * Implements signed arithmetic on a small floating number of two base-10000 digits, an exponent
 * and a sign. add and subtract copy the first operand and hand it to addTo or subtractInPlace,
 * which align exponents, carry or borrow across the two digits and shift a zero leading digit out.
 * When the signs differ, each of these two calls the other with a negated copy, and that call
 * never calls back. multiply sums partial products in a column array; divide finds three quotient
 * digits by binary search using multiplyByDigit. The scratch operands are static fields shared by
 * every call and overwritten on each use.
 */
package unnamed;

/* A number held as two base-10000 digits, an exponent and a sign.
 ******************************************************************************/
public final class Fraction {
    // Big digit system
    // When base 10k result overflows, move to next array's index
    public int[] parts;
    /**
     * Value = parts[0] * 10000^scale + parts[1] * 10000^(scale - 1). Example: 12345 is [1,
     * 2345] with exponent 1.
     */
    public int scale;
    /**
     * The no-argument constructor, zero() and one() set sign 1.
     */
    public int sign; // 1 for positive, -1 for negative

    // Scratch values reused between calls
    private static Fraction divScratchA = new Fraction(); // Divide
    private static Fraction divScratchB = new Fraction(); // Divide
    /**
     * The three base-10000 quotient digits that divide finds before keeping two of them.
     */
    private static int[] quotientDigits = new int[3]; // Divide
    
    // add: negated copy of the second operand
    private static Fraction negatedTmp = new Fraction();
    // add
    private static Fraction addScratch = new Fraction();
    // subtract: negated copy of the second operand
    private static Fraction negatedSubTmp = new Fraction();
    /**
     * Copy of the subtrahend that subtractInPlace may swap with a, so the caller's b is never
     * altered.
     */
    private static Fraction subScratch = new Fraction();

    /**
     * Leading digit 1 at exponent 0.
     */
    public static Fraction one() {
        Fraction n = new Fraction();
        n.parts[0] = 1;
        n.sign = 1;

        return n;
    }

    public static Fraction zero() {
        Fraction n = new Fraction();
        n.sign=1;

        return n;
    }

    /**
     * True only when a - b has non-negative sign and a nonzero digit, so equal values give false;
     * both subtract calls build new objects and leave a and b unchanged.
     */
    public static boolean greaterThan(Fraction a, Fraction b) {
        if (subtract(a, b).sign >= 0 && !isZero(subtract(a, b))) {
            return true;
        }
        return false;
    }

    // Returns the leading digit when the exponent is 0, else 0
    public static int toInt(Fraction a) {
        // Only parts[0] is returned, without the sign; a value built from -7 yields 7.
        if (a.scale == 0) {
            return a.parts[0];
        } else {
            return 0;
        }
    }

    public Fraction() {
        parts = new int[2];
        scale=0;
        sign=1;
    }

    /**
     * The digits go into a fresh array, so later changes to the copy never reach n.
     */
    public Fraction(Fraction n) {
        parts = new int[2];
        parts[0] = n.parts[0];
        parts[1] = n.parts[1];
        this.scale = n.scale;
        this.sign = n.sign;
    }

    public Fraction(int n) {
        parts = new int[2];
        // Base 10k digits
        parts[0] = 0;
        parts[1] = 0;

        if (n==0) {
            sign=1;
            scale=0;
        }else {
            if (n>0) {
                sign=1;
            }else {
                sign=-1;
                n=-n;
            }
            // Count the base 10k digits
            int tmp = n;
            // scale starts at -1 and rises once per base-10000 digit; 9999 gives 0 and 10000 gives
            // 1.
            scale=-1;
            while( tmp != 0) {
                tmp /= 10000;
                this.scale++;
            }

            // Fills the digits from the least significant; for 10000, i = 1 takes 0, then i = 0
            // takes 1, giving [1, 0] at exponent 1.
            for (int i=scale;i>=0;--i) {
                int t=n/10000;
                parts[i]=n-t*10000;
                n=t;
            }
        }
    }

    /**
     * Returns a new object and leaves both operands unchanged, unlike addTo, which overwrites
     * a.
     */
    public static Fraction add(Fraction a, Fraction b) {
        Fraction sum = new Fraction(a);
        addTo(sum, b);

        return sum;
    }

    public static Fraction subtract(Fraction a, Fraction b) {
        // Works on a copy, so both operands stay unchanged.
        Fraction sum = new Fraction(a);
        subtractInPlace(sum, b);

        return sum;
    }

    // Schoolbook multiplication
    public static Fraction multiply(Fraction a, Fraction b) {
        Fraction product = new Fraction(a);
        // Four base-10000 columns, column 0 most significant; digit i of b times digit j of a
        // lands in column i + j + 1.
        int [] carry = new int[4];

        if(b.sign==-1) {
            product.sign=-product.sign;
        }

        // The exponent first allows one extra leading column and drops by one below when column 0
        // stays empty.
        product.scale += b.scale;
        product.scale++;

        for (int i=1;i>=0;--i) {
            if (b.parts[i]>0) {
                int k=0;
                int c=0;

                for (int j=1;j>=0;--j) {
                    k=i+j+1;

                    // Digits are below 10000, so each partial product stays below 10^8 and fits in
                    // an int.
                    int tmp = product.parts[j] * b.parts[i] + c;
                    carry[k] += tmp;

                    if(carry[k]>=10000){
                        c = carry[k]/10000;
                        carry[k] = carry[k] - 10000*c;
                    }else {
                        c=0;
                    }
                }

                // The carry out of a's leading digit goes one column further left, into column i.
                carry[k - 1] += c;
            }
        }

        // Example 12345 * 2: the columns are [0, 2, 4690, 0]; column 0 is empty, so exponent 2
        // drops to 1 and the result is [2, 4690] = 24690. Column 3 is not kept.
        if (carry[0] == 0) {
            product.scale--;
            product.parts[0] = carry[1];
            product.parts[1] = carry[2];
        } else {
            product.parts[0] = carry[0];
            product.parts[1] = carry[1];
        }

        return product;
    }


    public static Fraction divide(Fraction a, Fraction b) {
        // The quotient exponent is a.scale - b.scale; the digits are found with both operands
        // rescaled to exponent 0.
        Fraction quotient = new Fraction(a);

        if (b.sign==-1) {
            quotient.sign=-quotient.sign;
        }
        quotient.scale -= b.scale;

        // Internal reused variable (optimize allocation)
        divScratchA.scale = 0;
        divScratchA.sign = 1;
        divScratchA.parts[0] = quotient.parts[0];
        divScratchA.parts[1] = quotient.parts[1];

        divScratchB.scale = 0;
        divScratchB.sign = 1;
        divScratchB.parts[0] = b.parts[0];
        divScratchB.parts[1] = b.parts[1];

        // Binary search for each quotient digit
        int high;
        int low;
        for (int i=0;i<=2;++i) {
            // The remainder as an integer: exponent 1 gives 10000 * parts[0] + parts[1], otherwise
            // parts[0] alone.
            if (divScratchA.scale == 1) {
                high = 10000*divScratchA.parts[0] + divScratchA.parts[1];
            }else {
                high = divScratchA.parts[0];
            }

            // The bounds use only b's leading digit: dividing by parts[0] + 1 cannot exceed the
            // true digit and (high + 1) / parts[0] cannot fall below it, which requires b.parts[0]
            // to be nonzero.
            low=high/(divScratchB.parts[0]+1);

            high = (high+1)/divScratchB.parts[0];
            while (low < high) {
                // m rounds up, so low = m always moves forward and the loop ends with low as the
                // largest digit whose product does not exceed the remainder.
                int m = (low + high + 1)>>1;
                Fraction t = multiplyByDigit(divScratchB, m);
                if (t.scale > divScratchA.scale) {
                    high=m-1;
                }else if (t.scale < divScratchA.scale) {
                    low=m;
                }else if (t.parts[0] > divScratchA.parts[0]) {
                    high=m-1;
                }else if (t.parts[0] < divScratchA.parts[0]) {
                    low=m;
                }else if (t.parts[1] > divScratchA.parts[1]) {
                    high=m-1;
                }else if (t.parts[1] < divScratchA.parts[1]) {
                    low=m;
                } else {
                    low=m;
                    break;
                }
            }

            quotientDigits[i]=low;

            // Subtracts digit times divisor from the remainder, then raises its exponent to shift
            // it one base-10000 place for the next digit.
            subtractInPlace(divScratchA, multiplyByDigit(divScratchB,low));
            divScratchA.scale++;
        }

        // A leading quotient digit of 0 is dropped and the next digits move up
        if (quotientDigits[0]==0) {
            // Example 1 / 3: the digits are [0, 3333, 3333], so exponent 0 becomes -1 and the
            // result is [3333, 3333], that is 0.33333333.
            quotient.scale--;
            quotient.parts[0] = quotientDigits[1];
            quotient.parts[1] = quotientDigits[2];
        }else {
            quotient.parts[0] = quotientDigits[0];
            quotient.parts[1] = quotientDigits[1];
        }

        return quotient;
    }

    public static void addTo(Fraction a, Fraction b)	{
        // a + b equals a - (-b); negatedTmp takes a's sign, so subtractInPlace takes its same-sign
        // path and does not call back.
        if (a.sign != b.sign) {
            negatedTmp.parts[0]=b.parts[0];
            negatedTmp.parts[1]=b.parts[1];
            negatedTmp.scale=b.scale;
            negatedTmp.sign=-b.sign;
            subtractInPlace(a,negatedTmp);
            return;
        }

        addScratch.parts[0]=b.parts[0];
        addScratch.parts[1]=b.parts[1];
        addScratch.scale=b.scale;
        addScratch.sign = b.sign;

        // Both signs are the same; make a the operand with the larger exponent
        if (a.scale < addScratch.scale) {
            // swap exchanges contents, so a receives b's digits and exponent while addScratch gets
            // a's old ones; b itself is untouched.
            Fraction.swap(a,addScratch);
        }

        int i=0;
        int j=0;

        int shift_side = a.scale-addScratch.scale; // Digit offset between the operands
        int cc = 0;
        // Only digits that overlap are added: with offset 1, a.parts[1] gets addScratch.parts[0]
        // and addScratch.parts[1] is dropped, so 12345 + 7 gives [1, 2352]; with offset 2 or more
        // nothing is added.
        for (j=1;j>=shift_side;--j) {
            a.parts[j]+=addScratch.parts[j-shift_side];
            a.parts[j]+=cc;

            if(a.parts[j]>=10000) {
                cc=1;
                a.parts[j]-=10000;
            } else {
                cc=0;
            }
        }

        // Propagate the carry into the remaining digits
        for (i=j;i>=0;--i) {
            a.parts[i]+=cc;
            if(a.parts[i] < 10000) {
                cc=0;
                break;
            } else {
                cc=1;
                a.parts[i]=0;
            }
        }

        // A carry out of the leading digit shifts the digits right and puts the carry in front,
        // dropping the old second digit: 9999 + 1 leaves parts[0] = 0 and cc = 1, giving [1, 0] at
        // exponent 1.
        if (cc>0) {
            a.parts[1]=a.parts[0];
            a.parts[0]=cc;
            a.scale++;
        }

        // A zero leading digit with a nonzero second digit moves that digit up and lowers the
        // exponent.
        if (a.parts[0]==0 && a.parts[1]!=0) {
            a.parts[0]=a.parts[1];
            a.parts[1]=0;
            a.scale--;
        }
    }

    /**
     * Subtracts b from a in place; b is only read.
     */
    private static  void subtractInPlace(Fraction a, Fraction b)	{
        if (a.sign != b.sign) {
            negatedSubTmp.parts[0]=b.parts[0];
            negatedSubTmp.parts[1]=b.parts[1];
            negatedSubTmp.scale=b.scale;
            negatedSubTmp.sign=-b.sign;
            addTo(a,negatedSubTmp); // Subtracting a number of the other sign adds its negation
            return;
        }

        // -1 records that the operands were swapped, so the magnitudes were subtracted in reverse
        // and the sign must flip.
        int sign = 1;

        subScratch.parts[0]=b.parts[0];
        subScratch.parts[1]=b.parts[1];
        subScratch.scale=b.scale;
        subScratch.sign = b.sign;

        // Swapping the operands flips the sign of the result
        if (a.scale < subScratch.scale) {
            Fraction.swap(a, subScratch);
            sign = -1;
        }

        int i=0;
        int j=0;

        int shift_side = a.scale-subScratch.scale; // Digit offset between the operands
        int cc = 0;
        // Borrow example 3 - 5: digit 0 becomes 10003 - 5 = 9998 and cc becomes -1.
        for (j=1;j>=shift_side;--j) {
            a.parts[j]+=cc;
            if(a.parts[j] < subScratch.parts[j-shift_side]){ // Need to borrow from left
                a.parts[j]+=10000;
                cc=-1;
            } else {
                cc=0;
            }

            a.parts[j]-=subScratch.parts[j-shift_side]; // Do the subtraction
        }

        // Propagate the borrow into the remaining digits
        for (i=j;i>=0;--i) {
            a.parts[i]+=cc;
            if(a.parts[i] >= 0) {
                cc=0;
                break;
            } else {
                a.parts[i]+=10000;
                cc=-1;
            }
        }

        // A borrow out of the leading digit means the result changed sign
        if (cc<0) {
            if (sign==1) { // If no swap happened
                a.sign=-a.sign;
            }

            // Base 10k complement
            if (a.parts[1] == 0) {
                a.parts[0] = 10000- a.parts[0];
            }else {
                a.parts[0] = 9999 - a.parts[0];
                a.parts[1] = 10000 - a.parts[1];
            }

            if (a.parts[0]==0 && a.parts[1]!=0) {
                a.parts[0]=a.parts[1];
                a.parts[1]=0;
                a.scale--;
            }
        } else {
            if (a.parts[0]==0 && a.parts[1]!=0) {
                a.parts[0] = a.parts[1];
                a.parts[1] = 0;
                a.scale--;
            }
            // The swap put the operand with the larger exponent first, so flipping here gives the
            // sign of a - b.
            if (sign==-1) {
                a.sign=-a.sign;
            }
        }
    }

    /**
     * Multiplies by one base-10000 digit: 12345 * 9 turns 2345 into 21105, carry 2 and digit 1105,
     * then 1 * 9 + 2 = 11, giving [11, 1105] = 111105; a carry out of the leading digit shifts the
     * digits right and drops the old second digit.
     */
    private static Fraction multiplyByDigit(Fraction a, int b) {
        Fraction product = new Fraction(a);
        int c = 0;

        int tmp = a.parts[1] * b;
        if (tmp >= 10000) {
            c=tmp/10000;
        }
        if (c > 0) {
            product.parts[1] = tmp - c * 10000;
        } else {
            product.parts[1] = tmp;
        }
        tmp = a.parts[0] * b + c;
        if (tmp >= 10000) {
            c=tmp/10000;
        }else {
            c=0;
        }

        if (c > 0) {
            product.parts[0] = tmp - c * 10000;
        } else {
            product.parts[0] = tmp;
        }

        if (c != 0) {
            product.scale++;
            product.parts[1] = product.parts[0];
            product.parts[0] = c;
        }

        return product;
    }

    /**
     * Exchanges the contents of all four fields; each object keeps its own parts array.
     */
    public static void swap(Fraction a, Fraction b) {
        int temp = a.parts[0];
        a.parts[0]=b.parts[0];
        b.parts[0]=temp;
        temp = a.parts[1];
        a.parts[1]=b.parts[1];
        b.parts[1]=temp;
        temp = a.scale;
        a.scale = b.scale;
        b.scale=temp;
        temp = a.sign;
        a.sign = b.sign;
        b.sign = temp;
    }

    /**
     * Looks only at the digits; sign and exponent do not matter.
     */
    private static boolean isZero(Fraction n) {
        if (n.parts[0] != 0 || n.parts[1] != 0) {
            return false;
        }
        return true;
    }
}
