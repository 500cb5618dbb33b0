package Hockey;

// Fixed-length int array paired with a count.
final class CountedIntArray {

  int frameCount = 0;
  int[] frames;

  CountedIntArray(int size) {
    // A negative size throws NegativeArraySizeException; all slots start at 0.
    frames = new int[size];
  }

} // end of CountedIntArray
