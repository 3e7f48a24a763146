precision mediump float;
uniform sampler2D sTexture;
uniform vec3 uColor;
uniform float uIntensity;
varying vec2 vTexCoord;

void main() {
    vec4 c = texture2D(sTexture, vTexCoord);
    gl_FragColor = vec4(clamp(c.rgb * (uColor * 2.0) * uIntensity, 0.0, 1.0), c.a);
}
