/*
 * Wraps one dependency reference set at construction; this class never reads it.
 */
package app.wrap;

import deps.Dependency;

public class DependencyHolder {
  private final Dependency dependency;
  
  public DependencyHolder(Dependency dependency) {
    this.dependency = dependency;
  }
}
