/**
 * Class representing complex numbers
 *
 */
public class ComplexNumber
{
    
    // Attributes

    /**
     * Complex number real part
     */
    private double _real;

    /**
     * Complex number imaginary part
     */
    private double _imaginary;

    /**
     * Empty constructor
     */
    public ComplexNumber()
    {
        _real = 0.0;
        _imaginary = 0.0;
    }

    /**
     * Real number constructor
     *
     * @param n Real part value
     */
    public ComplexNumber(double n)
    {
        _real = n;
        _imaginary = 0.0;
    }

    /**
     * Constructor that explicitly defines real and imaginary part
     *
     * @param r Real part value
     * @param i Imaginary part value
     */
    public ComplexNumber(double r, double i)
    {
        _real = r;
        _imaginary = i;
    }

    /**
     * Get complex number real part
     *
     * @return Complex number real part
     */
    public double getRealPart()
    {
        return _real;
    }

    /**
     * Get complex number imaginary part
     *
     * @return Complex number imaginary part
     */
    public double getImaginaryPart()
    {
        return _imaginary;
    }

    /**
     * Makes the addition of two complex numbers
     * without creating a new instance
     *
     * @param c Complex number to add
     */
    public void addeq(ComplexNumber c)
    {
        // Changes this instance in place instead of allocating a new one, so every holder of this
        // reference sees the new sum. The DFT loop relies on this to accumulate each output bin.
        _real = _real + c._real;
        _imaginary = _imaginary + c._imaginary;
    }

    /**
     * Makes the addition of two complex numbers
     *
     * @param c Complex number to add
     */
    public ComplexNumber add(ComplexNumber c)
    {
        return new ComplexNumber(_real + c._real, _imaginary + c._imaginary);
    }

    /**
     * Makes the substraction of two complex numbers
     *
     * @param c Complex number to substrat
     */
    public ComplexNumber subtract(ComplexNumber c)
    {
        return new ComplexNumber(_real - c._real, _imaginary - c._imaginary);
    }

    /**
     * Makes the product of two complex numbers
     *
     * @param c Complex number for the product
     */
    public ComplexNumber multiply(ComplexNumber c)
    {
        // (a+bi)(c+di) = (ac-bd) + (ad+bc)i. Example: (1+2i)(3+4i) = -5+10i.
        double resReal = _real * c._real - _imaginary * c._imaginary;
        double resImaginary = _real * c._imaginary + _imaginary * c._real;
        return new ComplexNumber(resReal, resImaginary);
    }

    /**
     * Makes the division of two complex numbers
     *
     * @param c Complex number for the division
     */
    public ComplexNumber divide(ComplexNumber c)
    {
        // Division multiplies by the conjugate so that only real division is left, since c times
        // conj(c) equals |c|^2. Example: (1+2i)/(1+1i) gives (3+1i)/2 = 1.5+0.5i. A zero divisor
        // makes every part 0/0, which is NaN in double arithmetic, and no exception is thrown.
        ComplexNumber complexProd = multiply(c.conjugate());
        double square = c.squareSum();
        return new ComplexNumber(complexProd._real / square, complexProd._imaginary / square);
    }

    /**
     * Makes the complex conjugate of the complex number
     *
     * @return Conjugate of the complex number
     */
    public ComplexNumber conjugate()
    {
        return new ComplexNumber(_real, -_imaginary);
    }

    /**
     * Makes the square of the complex number
     *
     * @return Square of the complex number
     */
    public ComplexNumber square()
    {
        // Same result as multiply(this). Example: (1+2i) squared is -3+4i.
        double re = _real * _real - _imaginary * _imaginary;
        double im = 2 * _real * _imaginary;
        return new ComplexNumber(re, im);
    }

    /**
     * Makes the module of the complex number
     *
     * @return Module of the complex number
     */
    public double module()
    {
        return Math.sqrt(squareSum());
    }

    /**
     * Makes the square sum
     *
     * @return Value of the sum of the square of the real and imaginary part
     */
    public double squareSum()
    {
        // Squared magnitude, so module() is its square root. Example: 3+4i gives 25, and its
        // module is 5.
        return Math.pow(_real, 2) + Math.pow(_imaginary, 2);
    }

    /**
     * Implementation of toString method for printing complex numbers
     */
    @Override
    public String toString()
    {
        // Parts print in Java's default double format. Example: 1.0+2.0i, or 1.0-2.0i when the
        // imaginary part is negative.
        String real = _real + "";
        String imaginary = "";
        if (_imaginary < 0)
            imaginary = _imaginary + "i"; // A negative imaginary part
                                                        // already carries its sign
        else
            imaginary = "+" + _imaginary + "i";
        return real + imaginary;
    }
}
