/*
 * Stand-in for the game, another maker's program that can't be had here. It holds only what the
 * agent needs: init() stores the sky colour to three float locals and prints it where the game
 * would clear its screen to that colour. No window, no OpenGL.
 */
package com.mojang.rubydung;

public class RubyDung {

	public void init() {
		float r = 0.5F;
		float g = 0.8F;
		float b = 1.0F;
		System.out.println("sky colour: " + r + " " + g + " " + b);
	}

	public static void main(String[] args) {
		new RubyDung().init();
	}

}
