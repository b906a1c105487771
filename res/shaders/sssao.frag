#version 120
// Bloom as in bloom.frag, with simple screen space ambient occlusion: a pixel is darkened by the
// neighbours that lie a little nearer the camera, which shades creases and corners.
uniform sampler2D renderSampler;
uniform sampler2D depthSampler;
uniform float bloomAlpha;
// Render texture width / height; turns a step of xUnit into the same on-screen step in y.
uniform float texAspect;
// The part of the render texture the screen covers, and the size of one texel.
uniform float xMax, yMax;
uniform float xUnit, yUnit;
// The camera's clip planes, to turn depth buffer values into distances.
uniform float zNear, zFar;

vec2 inside(vec2 c) {
	return clamp(c, vec2(0.5 * xUnit, 0.5 * yUnit), vec2(xMax - 0.5 * xUnit, yMax - 0.5 * yUnit));
}

float eyeDistance(vec2 c) {
	float d = texture2D(depthSampler, inside(c)).r;
	return zNear * zFar / (zFar - d * (zFar - zNear));
}

void main() {
	vec2 c = gl_TexCoord[0].st;
	float z = eyeDistance(c);
	vec3 blur = vec3(0.0);
	float occlusion = 0.0;
	// Rings of 8 taps at 2, 4 and 8 texels.
	for (int r = 1; r <= 3; r++) {
		float d = exp2(float(r)) * xUnit;
		for (int i = 0; i < 8; i++) {
			float a = 0.785398 * float(i);
			vec2 o = c + d * vec2(cos(a), sin(a) * texAspect);
			blur += texture2D(renderSampler, inside(o)).rgb;
			// Relative depth step towards the camera: small steps occlude, large ones are
			// silhouettes of objects far in front and do not.
			float rise = (z - eyeDistance(o)) / z;
			occlusion += clamp(rise * 20.0, 0.0, 1.0) * (1.0 - smoothstep(0.05, 0.2, rise));
		}
	}
	blur /= 24.0;
	occlusion /= 24.0;
	vec3 scene = texture2D(renderSampler, inside(c)).rgb;
	gl_FragColor = vec4((scene + bloomAlpha * blur) * (1.0 - 0.75 * occlusion), 1.0) * gl_Color;
}
