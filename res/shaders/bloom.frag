#version 120
// Bloom: the rendered scene plus a blurred copy of it, scaled by bloomAlpha.
uniform sampler2D renderSampler;
uniform float bloomAlpha;
// Render texture width / height; turns a step of xUnit into the same on-screen step in y.
uniform float texAspect;
// The part of the render texture the screen covers, and the size of one texel.
uniform float xMax, yMax;
uniform float xUnit, yUnit;

vec3 tap(vec2 c) {
	// Samples never leave the rendered part of the texture.
	return texture2D(renderSampler, clamp(c, vec2(0.5 * xUnit, 0.5 * yUnit), vec2(xMax - 0.5 * xUnit, yMax - 0.5 * yUnit))).rgb;
}

void main() {
	vec2 c = gl_TexCoord[0].st;
	vec3 blur = vec3(0.0);
	// Rings of 8 taps at 2, 4 and 8 texels.
	for (int r = 1; r <= 3; r++) {
		float d = exp2(float(r)) * xUnit;
		for (int i = 0; i < 8; i++) {
			float a = 0.785398 * float(i);
			blur += tap(c + d * vec2(cos(a), sin(a) * texAspect));
		}
	}
	blur /= 24.0;
	gl_FragColor = vec4(tap(c) + bloomAlpha * blur, 1.0) * gl_Color;
}
