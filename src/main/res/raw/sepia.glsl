precision mediump float;
varying vec2 vCoord;
uniform sampler2D uTexture;

// a warm brown tone
void main() {
    vec4 color = texture2D(uTexture, vCoord);
    gl_FragColor = vec4(dot(color.rgb, vec3(0.393, 0.769, 0.189)),
                        dot(color.rgb, vec3(0.349, 0.686, 0.168)),
                        dot(color.rgb, vec3(0.272, 0.534, 0.131)), color.a);
}
