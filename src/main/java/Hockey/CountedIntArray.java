package Hockey;

// Fixed-length int array paired with a count.
final class CountedIntArray {

  int count = 0;
  int[] values;

  CountedIntArray(int size) {
    values = new int[size];
  }

} // end of CountedIntArray
