// Stand-in for MapLibre Native Android's PropertyValue, written from the app's calls.
package org.maplibre.android.style.layers;

public class PropertyValue<T> {
  public final String name;
  public final T value;

  public PropertyValue(String name, T value) {
    this.name = name;
    this.value = value;
  }

  @Override
  public String toString() { return name + ": " + value; }
}
