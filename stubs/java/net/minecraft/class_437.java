// Stand-in for Minecraft's screen (class_437): draws nothing of its own.
package net.minecraft;

public class class_437 {
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
    }

    public void method_25432() {
    }
}
