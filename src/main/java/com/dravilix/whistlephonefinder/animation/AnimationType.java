/*
 * Maps each animation name to its BaseAnimator class; newAnimator instantiates it reflectively and
 * throws Error on failure.
 */
package com.dravilix.whistlephonefinder.animation;

public enum AnimationType {
  Tada(TadaAnimator.class);

  AnimationType(Class<? extends BaseAnimator> clazz) {
    animatorClazz = clazz;
  }

  public BaseAnimator newAnimator(){
    try {
      return animatorClazz.newInstance();
    } catch (Exception e) {
      throw new Error("Can not init animatorClazz instance");
    }
  }

  private Class<? extends BaseAnimator> animatorClazz;
}
