#version 120
// Full-screen post-processing pass: the rectangle's corners and texture coordinates pass through,
// and the vertex colour carries the motion blur alpha.
void main() {
	gl_TexCoord[0] = gl_MultiTexCoord0;
	gl_FrontColor = gl_Color;
	gl_Position = ftransform();
}
