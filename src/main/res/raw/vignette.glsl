precision mediump float;
varying vec2 vCoord;
uniform sampler2D uTexture;

// darkens the frame towards its corners
void main() {
    vec4 color = texture2D(uTexture, vCoord);
    float dist = distance(vCoord, vec2(0.5, 0.5));
    color.rgb *= smoothstep(0.8, 0.35, dist);
    gl_FragColor = color;
}
