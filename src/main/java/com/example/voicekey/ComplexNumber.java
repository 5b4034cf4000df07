/*
 * Represents a complex number as two doubles and provides arithmetic on it. Every operation except
 * addeq returns a new instance and leaves both operands unchanged, while addeq mutates the
 * receiver. divide is built from multiply, conjugate and squareSum, and module takes the square
 * root of squareSum.
 */
package com.example.voicekey;

public class ComplexNumber{
    private double _real;
    private double _imaginary;

    public ComplexNumber() {
        _real = 0.0;
        _imaginary = 0.0;
    }

    ComplexNumber(double real) {
        _real = real;
        _imaginary = 0.0;
    }

    ComplexNumber(double real, double imaginary) {
        _real = real;
        _imaginary = imaginary;
    }

    public double getRealPart() {
        return _real;
   }
    public double getImaginaryPart() {
        return _imaginary;
    }

    // In-place addition: adds z to this number.
    void addeq(ComplexNumber z) {
        _real += z._real;
        _imaginary += z._imaginary;
    }

    public ComplexNumber add(ComplexNumber z) {
        return new ComplexNumber(_real + z._real, _imaginary + z._imaginary);
    }

    public ComplexNumber subtract(ComplexNumber z) {
        return new ComplexNumber(_real - z._real, _imaginary - z._imaginary);
    }

    ComplexNumber multiply(ComplexNumber z){
        // Applies the product rule (a+bi)(c+di) = (ac-bd) + (ad+bc)i, so (1+2i)(3+4i) gives
        // -5+10i.
        double real = _real * z._real - _imaginary * z._imaginary;
        double imaginary = _real * z._imaginary + _imaginary * z._real;
        return new ComplexNumber(real, imaginary);
   }

    // Multiplies by the conjugate of z and divides by |z|^2.
    public ComplexNumber divide(ComplexNumber z){
        ComplexNumber multiple = this.multiply(z.conjugate());
        // When z is zero the divisor is 0.0, so floating-point division yields NaN or infinite
        // parts instead of throwing.
        double divisor = z.squareSum();
        return new ComplexNumber(multiple._real / divisor, multiple._imaginary / divisor);
  }

    public ComplexNumber conjugate(){
        return new ComplexNumber(_real, -_imaginary);
   }

    public ComplexNumber square(){
       double real = _real * _real - _imaginary * _imaginary;
       // Uses (a+bi)^2 = (a^2-b^2) + 2abi, so 1+2i becomes -3+4i.
       double imaginary = 2 * _real * _imaginary;
       return new ComplexNumber(real, imaginary);
  }

    public double module() {
        return Math.sqrt(this.squareSum());
 }

    // Squared modulus: re^2 + im^2.
    public double squareSum() {
        return Math.pow(_real, 2.0) + Math.pow(_imaginary, 2.0);
   }

    @Override
    public String toString(){
        String re = _real + "";
        String im = "";
        // A negative imaginary part prints its own minus sign, so only the other case adds a plus,
        // giving 1.0-2.0i or 1.0+2.0i.
        if(_imaginary < 0){
           im = _imaginary + "i";
  }else{
           im = "+" + _imaginary + "i";
      }
        return re + im;
 }

}
