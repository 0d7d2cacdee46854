package unnamed;

/* A number held as two base-10000 digits, an exponent and a sign.
 ******************************************************************************/
public final class Base10kNumber {
    // Big digit system
    // When base 10k result overflows, move to next array's index
    public int[] digits;
    /**
     * Value = digits[0] * 10000^exponent + digits[1] * 10000^(exponent - 1). Example: 12345 is [1,
     * 2345] with exponent 1.
     */
    public int exponent;
    /**
     * The no-argument constructor leaves sign 0; zero() and one() set sign 1.
     */
    public int sign; // 1 for positive, -1 for negative

    // Scratch values reused between calls
    private static Base10kNumber divScratchA = new Base10kNumber(); // Divide
    private static Base10kNumber divScratchB = new Base10kNumber(); // Divide
    private static int[] quotientDigits = new int[3]; // Divide
    
    // add: negated copy of the second operand
    private static Base10kNumber negatedTmp = new Base10kNumber();
    // add
    private static Base10kNumber addScratch = new Base10kNumber();
    // subtract: negated copy of the second operand
    private static Base10kNumber negatedSubTmp = new Base10kNumber();
    private static Base10kNumber subScratch = new Base10kNumber();

    public static Base10kNumber one() {
        Base10kNumber n = new Base10kNumber();
        n.digits[0] = 1;
        n.sign = 1;

        return n;
    }

    public static Base10kNumber zero() {
        Base10kNumber n = new Base10kNumber();
        n.sign=1;

        return n;
    }

    public static boolean isGreaterThan(Base10kNumber a, Base10kNumber b) {
        // A zero difference keeps a's sign, so the zero check is what excludes a == b.
        if (subtract(a, b).sign >= 0 && !isZero(subtract(a, b))) {
            return true;
        }
        return false;
    }

    // Returns the leading digit when the exponent is 0, else 0
    public static int toInt(Base10kNumber a) {
        // Only the magnitude of the leading digit is returned: -5 gives 5, 2.5 gives 2, 12345
        // (exponent 1) gives 0.
        if (a.exponent == 0) {
            return a.digits[0];
        } else {
            return 0;
        }
    }

    public Base10kNumber() {
        digits = new int[2];
        exponent=0;
        sign=0;
    }

    public Base10kNumber(Base10kNumber n) {
        digits = new int[2];
        digits[0] = n.digits[0];
        digits[1] = n.digits[1];
        this.exponent = n.exponent;
        this.sign = n.sign;
    }

    /**
     * |n| must be below 100,000,000; a third base-10k digit would index past the two-element
     * array.
     */
    public Base10kNumber(int n) {
        digits = new int[2];
        // Base 10k digits
        digits[0] = 0;
        digits[1] = 0;

        if (n==0) {
            sign=1;
            exponent=0;
        }else {
            if (n>0) {
                sign=1;
            }else {
                sign=-1;
                n=-n;
            }
            // Count the base 10k digits
            int tmp = n;
            // Starts at -1 so the exponent ends as digit count minus 1: 5 gives 0, 12345 gives 1.
            exponent=-1;
            while( tmp != 0) {
                tmp /= 10000;
                this.exponent++;
            }

            for (int i=exponent;i>=0;--i) {
                int t=n/10000;
                digits[i]=n-t*10000;
                n=t;
            }
        }
    }

    /**
     * Returns a new object and leaves both operands unchanged, unlike addInPlace, which overwrites
     * a.
     */
    public static Base10kNumber add(Base10kNumber a, Base10kNumber b) {
        Base10kNumber sum = new Base10kNumber(a);
        addInPlace(sum, b);

        return sum;
    }

    public static Base10kNumber subtract(Base10kNumber a, Base10kNumber b) {
        Base10kNumber sum = new Base10kNumber(a);
        subtractInPlace(sum, b);

        return sum;
    }

    // Schoolbook multiplication
    public static Base10kNumber multiply(Base10kNumber a, Base10kNumber b) {
        Base10kNumber product = new Base10kNumber(a);
        // Four columns hold the full product of two 2-digit mantissas. Only the top two are kept,
        // so carry[3] is dropped.
        int [] carry = new int[4];

        // Only a sign of -1 in b flips the result; a b with sign 0 leaves a's sign.
        if(b.sign==-1) {
            product.sign=-product.sign;
        }

        // Assumes a full 4-column product and lowers the exponent below if the top column is
        // empty. Example: 12345 * 2 gives carry [0, 2, 4690, 0], so the result is [2, 4690] with
        // exponent 1.
        product.exponent += b.exponent;
        product.exponent++;

        for (int i=1;i>=0;--i) {
            if (b.digits[i]>0) {
                int k=0;
                int c=0;

                for (int j=1;j>=0;--j) {
                    k=i+j+1;

                    int tmp = product.digits[j] * b.digits[i] + c;
                    carry[k] += tmp;

                    if(carry[k]>=10000){
                        c = carry[k]/10000;
                        carry[k] = carry[k] - 10000*c;
                    }else {
                        c=0;
                    }
                }

                // This row's last carry lands one column left of its last product digit.
                carry[k - 1] += c;
            }
        }

        if (carry[0] == 0) {
            product.exponent--;
            product.digits[0] = carry[1];
            product.digits[1] = carry[2];
        } else {
            product.digits[0] = carry[0];
            product.digits[1] = carry[1];
        }

        return product;
    }


    public static Base10kNumber divide(Base10kNumber a, Base10kNumber b) {
        Base10kNumber quotient = new Base10kNumber(a);

        if (b.sign==-1) {
            quotient.sign=-quotient.sign;
        }
        quotient.exponent -= b.exponent;

        // Internal reused variable (optimize allocation)
        divScratchA.exponent = 0;
        divScratchA.sign = 1;
        divScratchA.digits[0] = quotient.digits[0];
        divScratchA.digits[1] = quotient.digits[1];

        divScratchB.exponent = 0;
        divScratchB.sign = 1;
        divScratchB.digits[0] = b.digits[0];
        divScratchB.digits[1] = b.digits[1];

        // Binary search for each quotient digit
        int high;
        int low;
        // Produces three base-10k quotient digits, multiplying the remainder by 10000 through
        // exponent++ after each. Example: 1 / 3 yields digits 0, 3333, 3333, stored as [3333,
        // 3333] with exponent -1.
        for (int i=0;i<=2;++i) {
            if (divScratchA.exponent == 1) {
                high = 10000*divScratchA.digits[0] + divScratchA.digits[1];
            }else {
                high = divScratchA.digits[0];
            }

            // low and high bracket the digit using b's leading digit, which must be nonzero or the
            // next line divides by zero.
            low=high/(divScratchB.digits[0]+1);

            high = (high+1)/divScratchB.digits[0];
            while (low < high) {
                // Taking the upper midpoint lets low = m always make progress. The search ends on
                // the largest m with b * m <= remainder.
                int m = (low + high + 1)>>1;
                Base10kNumber t = multiplyByDigit(divScratchB, m);
                if (t.exponent > divScratchA.exponent) {
                    high=m-1;
                }else if (t.exponent < divScratchA.exponent) {
                    low=m;
                }else if (t.digits[0] > divScratchA.digits[0]) {
                    high=m-1;
                }else if (t.digits[0] < divScratchA.digits[0]) {
                    low=m;
                }else if (t.digits[1] > divScratchA.digits[1]) {
                    high=m-1;
                }else if (t.digits[1] < divScratchA.digits[1]) {
                    low=m;
                } else {
                    low=m;
                    break;
                }
            }

            quotientDigits[i]=low;

            subtractInPlace(divScratchA, multiplyByDigit(divScratchB,low));
            divScratchA.exponent++;
        }

        // A leading quotient digit of 0 is dropped and the next digits move up
        if (quotientDigits[0]==0) {
            quotient.exponent--;
            quotient.digits[0] = quotientDigits[1];
            quotient.digits[1] = quotientDigits[2];
        }else {
            quotient.digits[0] = quotientDigits[0];
            quotient.digits[1] = quotientDigits[1];
        }

        return quotient;
    }

    public static void addInPlace(Base10kNumber a, Base10kNumber b)	{
        if (a.sign != b.sign) {
            negatedTmp.digits[0]=b.digits[0];
            negatedTmp.digits[1]=b.digits[1];
            negatedTmp.exponent=b.exponent;
            negatedTmp.sign=-b.sign;
            subtractInPlace(a,negatedTmp);
            return;
        }

        addScratch.digits[0]=b.digits[0];
        addScratch.digits[1]=b.digits[1];
        addScratch.exponent=b.exponent;
        addScratch.sign = b.sign;

        // Both signs are the same; make a the operand with the larger exponent
        if (a.exponent < addScratch.exponent) {
            Base10kNumber.swap(a,addScratch);
        }

        int i=0;
        int j=0;

        int shift_side = a.exponent-addScratch.exponent; // Digit offset between the operands
        int cc = 0;
        // Positions of b below digits[1] fall off. When the exponents differ by 2 or more this
        // loop does not run and b is ignored.
        for (j=1;j>=shift_side;--j) {
            a.digits[j]+=addScratch.digits[j-shift_side];
            a.digits[j]+=cc;

            if(a.digits[j]>=10000) {
                cc=1;
                a.digits[j]-=10000;
            } else {
                cc=0;
            }
        }

        // Propagate the carry into the remaining digits
        for (i=j;i>=0;--i) {
            a.digits[i]+=cc;
            if(a.digits[i] < 10000) {
                cc=0;
                break;
            } else {
                cc=1;
                a.digits[i]=0;
            }
        }

        // A carry out of digits[0] shifts the digits right, dropping the old digits[1]. Example:
        // 9999 + 1 gives [1, 0] with exponent 1.
        if (cc>0) {
            a.digits[1]=a.digits[0];
            a.digits[0]=cc;
            a.exponent++;
        }

        if (a.digits[0]==0 && a.digits[1]!=0) {
            a.digits[0]=a.digits[1];
            a.digits[1]=0;
            a.exponent--;
        }
    }

    private static  void subtractInPlace(Base10kNumber a, Base10kNumber b)	{
        if (a.sign != b.sign) {
            negatedSubTmp.digits[0]=b.digits[0];
            negatedSubTmp.digits[1]=b.digits[1];
            negatedSubTmp.exponent=b.exponent;
            negatedSubTmp.sign=-b.sign;
            addInPlace(a,negatedSubTmp); // Subtracting a number of the other sign adds its negation
            return;
        }

        // -1 records that the operands were swapped.
        int sign = 1;

        subScratch.digits[0]=b.digits[0];
        subScratch.digits[1]=b.digits[1];
        subScratch.exponent=b.exponent;
        subScratch.sign = b.sign;

        // Swapping the operands flips the sign of the result
        if (a.exponent < subScratch.exponent) {
            Base10kNumber.swap(a, subScratch);
            sign = -1;
        }

        int i=0;
        int j=0;

        int shift_side = a.exponent-subScratch.exponent; // Digit offset between the operands
        int cc = 0;
        for (j=1;j>=shift_side;--j) {
            a.digits[j]+=cc;
            if(a.digits[j] < subScratch.digits[j-shift_side]){ // Need to borrow from left
                a.digits[j]+=10000;
                cc=-1;
            } else {
                cc=0;
            }

            a.digits[j]-=subScratch.digits[j-shift_side]; // Do the subtraction
        }

        // Propagate the borrow into the remaining digits
        for (i=j;i>=0;--i) {
            a.digits[i]+=cc;
            if(a.digits[i] >= 0) {
                cc=0;
                break;
            } else {
                a.digits[i]+=10000;
                cc=-1;
            }
        }

        // A borrow out of the leading digit means the result changed sign
        if (cc<0) {
            // a's sign flips when exactly one of a swap or a final borrow happened.
            if (sign==1) { // If no swap happened
                a.sign=-a.sign;
            }

            // Base 10k complement
            if (a.digits[1] == 0) {
                // Example: 3 - 5 leaves digits[0] = 9998 with a borrow; 10000 - 9998 = 2, and the
                // sign becomes -1.
                a.digits[0] = 10000- a.digits[0];
            }else {
                a.digits[0] = 9999 - a.digits[0];
                a.digits[1] = 10000 - a.digits[1];
            }

            if (a.digits[0]==0 && a.digits[1]!=0) {
                a.digits[0]=a.digits[1];
                a.digits[1]=0;
                a.exponent--;
            }
        } else {
            if (a.digits[0]==0 && a.digits[1]!=0) {
                a.digits[0] = a.digits[1];
                a.digits[1] = 0;
                a.exponent--;
            }
            if (sign==-1) {
                a.sign=-a.sign;
            }
        }
    }

    /**
     * Multiplies the mantissa by one int. A carry out of digits[0] shifts right and raises the
     * exponent, dropping the old digits[1]. Example: [5000, 0] * 3 gives [1, 5000] with the
     * exponent raised by 1.
     */
    private static Base10kNumber multiplyByDigit(Base10kNumber a, int b) {
        Base10kNumber athb = new Base10kNumber(a);
        int c = 0;

        int tmp = a.digits[1] * b;
        if (tmp >= 10000) {
            c=tmp/10000;
        }
        if (c > 0) {
            athb.digits[1] = tmp - c * 10000;
        } else {
            athb.digits[1] = tmp;
        }
        tmp = a.digits[0] * b + c;
        if (tmp >= 10000) {
            c=tmp/10000;
        }else {
            c=0;
        }

        if (c > 0) {
            athb.digits[0] = tmp - c * 10000;
        } else {
            athb.digits[0] = tmp;
        }

        if (c != 0) {
            athb.exponent++;
            athb.digits[1] = athb.digits[0];
            athb.digits[0] = c;
        }

        return athb;
    }

    /**
     * Exchanges field values, not references, so the scratch objects and the caller's a stay the
     * same objects.
     */
    public static void swap(Base10kNumber a, Base10kNumber b) {
        int temp = a.digits[0];
        a.digits[0]=b.digits[0];
        b.digits[0]=temp;
        temp = a.digits[1];
        a.digits[1]=b.digits[1];
        b.digits[1]=temp;
        temp = a.exponent;
        a.exponent = b.exponent;
        b.exponent=temp;
        temp = a.sign;
        a.sign = b.sign;
        b.sign = temp;
    }

    private static boolean isZero(Base10kNumber n) {
        // Exponent and sign are ignored: zero digits count as zero at any exponent.
        if (n.digits[0] != 0 || n.digits[1] != 0) {
            return false;
        }
        return true;
    }
}
